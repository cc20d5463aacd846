/*
 * Stand-in for WebRTC's org.webrtc.RtpReceiver (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public class RtpReceiver {
}
