/*
 * Stand-in for WebRTC's org.webrtc.RTCStatsCollectorCallback (libwebrtc's Android API is not
 * served here).
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
