package org.webrtc;

/**
 * Stand-in for the WebRTC engine's StatsObserver (the engine is not rebuilt here).
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
