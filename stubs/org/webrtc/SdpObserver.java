/*
 * Stand-in for WebRTC's org.webrtc.SdpObserver (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
