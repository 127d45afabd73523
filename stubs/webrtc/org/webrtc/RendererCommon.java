package org.webrtc;

/**
 * Stand-in for the WebRTC engine's RendererCommon (the renderer is not rebuilt here): plain holders.
 */
public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
