package org.webrtc;

/**
 * Stand-in for the WebRTC engine's DefaultVideoDecoderFactory (the codecs are not rebuilt here): a
 * plain holder.
 */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
