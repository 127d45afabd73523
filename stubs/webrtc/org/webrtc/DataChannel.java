package org.webrtc;

/**
 * Stand-in for the WebRTC engine's DataChannel (the engine is not rebuilt here): the stand-in opens
 * none.
 */
public class DataChannel {
}
