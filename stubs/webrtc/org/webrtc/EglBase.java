package org.webrtc;

/**
 * Stand-in for the WebRTC engine's EglBase (EGL is not rebuilt here): a plain holder of a context.
 */
public class EglBase {
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
