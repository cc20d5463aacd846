/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (libwebrtc's Android API is not
 * served here).
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
