/*
 * Stand-in for WebRTC's org.webrtc.VideoDecoderFactory (libwebrtc's Android API is not served
 * here).
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
