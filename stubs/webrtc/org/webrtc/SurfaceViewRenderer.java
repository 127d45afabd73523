package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the WebRTC engine's SurfaceViewRenderer (the renderer is not rebuilt here): a
 * SurfaceView that a video track can feed; it draws nothing.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void clearImage() {
    }

    public void release() {
    }
}
