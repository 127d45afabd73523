package org.webrtc;

/**
 * Stand-in for the WebRTC engine's AudioSource (the engine is not rebuilt here): a plain holder.
 */
public class AudioSource {
}
