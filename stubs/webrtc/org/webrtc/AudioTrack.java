package org.webrtc;

/**
 * Stand-in for the WebRTC engine's AudioTrack (the engine is not rebuilt here).
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
