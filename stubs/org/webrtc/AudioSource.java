/*
 * Stand-in for WebRTC's org.webrtc.AudioSource (libwebrtc's Android API is not served here).
 */
package org.webrtc;

public class AudioSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
