/*
 * Stand-in for WebRTC's org.webrtc.CameraEnumerator (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
