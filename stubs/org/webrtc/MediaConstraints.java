/*
 * Stand-in for WebRTC's org.webrtc.MediaConstraints (libwebrtc's Android API is not served here).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * WebRTC's class also has an optional list, absent from this stub.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key) && "true".equals(pair.value)) {
                return true;
            }
        }
        return false;
    }
}
