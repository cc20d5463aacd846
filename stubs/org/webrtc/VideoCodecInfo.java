/*
 * Stand-in for WebRTC's org.webrtc.VideoCodecInfo (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    VideoCodecInfo(String name) {
        this.name = name;
    }
}
