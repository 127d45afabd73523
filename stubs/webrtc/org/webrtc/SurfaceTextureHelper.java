package org.webrtc;

/**
 * Stand-in for the WebRTC engine's SurfaceTextureHelper (EGL is not rebuilt here): a plain holder.
 */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** Nothing to free: this stand-in holds no thread or texture. */
    public void dispose() {
    }
}
