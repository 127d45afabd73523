package org.webrtc;

/**
 * Stand-in for the WebRTC engine's VideoSource (the engine is not rebuilt here): a plain holder of
 * the observer that a capturer feeds.
 */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public static class AspectRatio {
        public AspectRatio(int width, int height) {
        }
    }

    public void adaptOutputFormat(AspectRatio targetLandscapeAspectRatio, int maxLandscapePixelCount,
            AspectRatio targetPortraitAspectRatio, int maxPortraitPixelCount, int maxFps) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
