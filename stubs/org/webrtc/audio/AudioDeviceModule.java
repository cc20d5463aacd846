/*
 * Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule (libwebrtc's Android API is not served
 * here).
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setMicrophoneMute(boolean mute);
}
