package org.webrtc;

/**
 * Stand-in for the WebRTC engine's DefaultVideoEncoderFactory (the codecs are not rebuilt here): a
 * plain holder.
 */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
