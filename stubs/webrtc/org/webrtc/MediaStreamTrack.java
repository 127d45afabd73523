package org.webrtc;

/**
 * Stand-in for the WebRTC engine's MediaStreamTrack (the engine is not rebuilt here): a track keeps
 * its id, its kind and its enabled flag.
 */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
