/*
 * Stand-in for WebRTC's org.webrtc.CameraVideoCapturer (libwebrtc's Android API is not served
 * here).
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }
}
