/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory (libwebrtc's Android API is not
 * served here). It names the codecs the flags allow: VP8, then H264 when H264 High Profile is on.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        if (enableH264HighProfile) {
            return new VideoCodecInfo[]{new VideoCodecInfo("VP8"), new VideoCodecInfo("H264")};
        }
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8")};
    }
}
