/*
 * Stand-in for WebRTC's org.webrtc.AudioTrack (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
