/*
 * Stand-in for WebRTC's org.webrtc.VideoSink (libwebrtc's Android API is not served here). The
 * stand-in decodes no video, so no frame ever reaches a sink; it only marks what a track feeds.
 */
package org.webrtc;

public interface VideoSink {
}
