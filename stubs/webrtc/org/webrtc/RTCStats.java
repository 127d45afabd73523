package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the WebRTC engine's RTCStats (the engine is not rebuilt here), with the engine's
 * field names, which CKLogReport reads through Gson.
 */
public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
