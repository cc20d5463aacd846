/*
 * Stand-in for WebRTC's org.webrtc.SoftwareVideoDecoderFactory (libwebrtc's Android API is not
 * served here).
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
