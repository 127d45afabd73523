package org.webrtc;

import android.content.Context;

/**
 * Stand-in for the WebRTC engine's VideoCapturer (the engine is not rebuilt here).
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
