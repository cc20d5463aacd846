/*
 * Stand-in for WebRTC's org.webrtc.VideoSource (libwebrtc's Android API is not served here). Its
 * observer records whether a capturer runs.
 */
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    boolean capturing;
    boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
    }
}
