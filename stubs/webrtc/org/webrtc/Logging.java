package org.webrtc;

/**
 * Stand-in for the WebRTC engine's Logging (the engine is not rebuilt here): a plain holder of the
 * severity.
 */
public class Logging {
    public enum Severity {
        LS_NONE
    }
}
