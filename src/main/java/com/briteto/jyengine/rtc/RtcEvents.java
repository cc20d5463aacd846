/*
 * Callbacks through which RtcClient hands the session its local SDP, ICE changes, the remote video
 * track, data-channel bytes and QoS figures.
 */
package com.briteto.jyengine.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.Map;

/**
 * What RtcClient reports to the session that drives it.
 */
public interface RtcEvents {

    void onLocalDescription(SessionDescription sdp);

    void onIceConnectionChange(PeerConnection.IceConnectionState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(VideoTrack videoTrack);

    void onDataChannelMsg(byte[] data);

    /**
     * Bytes from the file channel, whose opening also sets UsbManager's sender.
     */
    void onFileDataChannelMsg(byte[] data);

    void onRtcQos(Map<String, String> qos);
}
