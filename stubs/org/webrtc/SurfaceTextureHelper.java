/*
 * Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (libwebrtc's Android API is not served
 * here).
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Nothing to release: the stand-in starts no capture thread. */
    public void dispose() {
    }
}
