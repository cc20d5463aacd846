/*
 * Stand-in for WebRTC's org.webrtc.CapturerObserver (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
