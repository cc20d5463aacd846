/*
 * Stand-in for WebRTC's org.webrtc.MediaStreamTrack (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
