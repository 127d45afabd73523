package org.webrtc;

/**
 * Stand-in for the WebRTC engine's CapturerObserver (the engine is not rebuilt here): what a
 * capturer is started with. No frames flow in the stand-in.
 */
public interface CapturerObserver {
}
