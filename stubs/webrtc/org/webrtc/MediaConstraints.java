package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC engine's MediaConstraints (the engine is not rebuilt here): a plain holder.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
