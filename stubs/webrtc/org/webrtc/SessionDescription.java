package org.webrtc;

/**
 * Stand-in for the WebRTC engine's SessionDescription (the engine is not rebuilt here).
 */
public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
