package org.webrtc;

/**
 * Stand-in for the WebRTC engine's RtpReceiver (the engine is not rebuilt here): a plain holder.
 */
public class RtpReceiver {
}
