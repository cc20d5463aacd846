/*
 * Stand-in for WebRTC's org.webrtc.Camera2Enumerator (libwebrtc's Android API is not served
 * here). It lists the cameras Android's CameraManager reports; its capturer only tells its
 * observer when capture starts and stops, since no frames are made.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Unlike WebRTC's Camera2Capturer, the capturer this enumerator makes ignores the
 * SurfaceTextureHelper and context, which WebRTC uses to get frames.
 */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private CapturerObserver observer;
            private boolean capturing;

            @Override
            public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            // This opens no camera and makes no frames: it ignores the size and frame rate and
            // reports a successful start at once.
            @Override
            public void startCapture(int width, int height, int framerate) {
                capturing = true;
                if (eventsHandler != null) {
                    eventsHandler.onCameraOpening(deviceName);
                }
                if (observer != null) {
                    observer.onCapturerStarted(true);
                }
            }

            @Override
            public void stopCapture() {
                if (!capturing) {
                    return;
                }
                capturing = false;
                if (observer != null) {
                    observer.onCapturerStopped();
                }
                if (eventsHandler != null) {
                    eventsHandler.onCameraClosed();
                }
            }

            @Override
            public boolean isScreencast() {
                return false;
            }

            @Override
            public void dispose() {
                stopCapture();
            }
        };
    }
}
