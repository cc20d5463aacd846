/*
 * Stand-in for WebRTC's org.webrtc.VideoEncoderFactory (libwebrtc's Android API is not served
 * here).
 */
package org.webrtc;

public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
