/*
 * Stand-in for WebRTC's org.webrtc.SoftwareVideoEncoderFactory (libwebrtc's Android API is not
 * served here).
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8")};
    }
}
