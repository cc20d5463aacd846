/*
 * Stand-in for WebRTC's org.webrtc.RTCStats (libwebrtc's Android API is not served here).
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String id, Map<String, Object> members) {
        this.id = id;
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
