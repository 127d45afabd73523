package org.webrtc;

/**
 * Stand-in for the WebRTC engine's VideoSink (the engine is not rebuilt here): what a video track
 * feeds. No frames flow in the stand-in.
 */
public interface VideoSink {
}
