/*
 * Stand-in for WebRTC's org.webrtc.VideoCapturer (libwebrtc's Android API is not served here).
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();

    void dispose();
}
