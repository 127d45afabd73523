package org.webrtc;

/**
 * Stand-in for the WebRTC engine's Loggable (the engine is not rebuilt here).
 */
public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
