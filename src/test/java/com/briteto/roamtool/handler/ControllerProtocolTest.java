/*
 * Opens a real WebRTC data channel through an RtRtcClient that answers its own offer, then checks
 * the packets ControllerProtocol writes on it as gamepads are added and removed. The test reads
 * the buffers recorded by rtc.local_dc, so the protocol and the client share that one channel.
 * openDataChannel must finish before any order is sent.
 */
package com.briteto.roamtool.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briteto.jyengine.JyConfig;
import com.briteto.roamtool.rt2.RtRtcClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerProtocolTest {
    /**
     * Set in openDataChannel; the event callbacks also read it to answer the offer.
     */
    private RtRtcClient rtc;

    /** Pads announced on the data channel are removed one by one, or all at once with -1. */
    @Test
    public void removesPadsOverTheDataChannel() throws Exception {
        openDataChannel();
        ControllerProtocol protocol = new ControllerProtocol(rtc);
        protocol.sendAddGamePadOrder(7);
        protocol.sendAddGamePadOrder(9);
        // Pad 7 held player 0, so its removal packet carries player 0 with state 0.
        protocol.sendDelGamePadOrder(7);
        // Pad 5 was never added; the count of six below shows this removal sends nothing.
        protocol.sendDelGamePadOrder(5);
        protocol.sendAddGamePadOrder(11);
        // -1 removes every pad still present, with one packet per player, in an order the test
        // does not fix.
        protocol.sendDelGamePadOrder(-1);

        // after the frame number: last index 5, gamepad device (on the wire 8), add/remove, player, 1 in / 0 out
        List<byte[]> sent = new ArrayList<>();
        for (DataChannel.Buffer b : rtc.local_dc.getSentBuffers()) {
            // Skips the first byte, the frame number, by moving the position to 1 before copying,
            // so each entry holds only the five fields compared below.
            byte[] bytes = new byte[b.data.remaining() - 1];
            b.data.position(1);
            b.data.get(bytes);
            sent.add(bytes);
        }
        // Three adds, the removal of pad 7 and two removals from -1.
        assertEquals(6, sent.size());
        assertArrayEquals(new byte[]{5, 8, 4, 0, 1}, sent.get(0));
        // Pad 9 gets the next player id, 1, while pad 7 still holds 0.
        assertArrayEquals(new byte[]{5, 8, 4, 1, 1}, sent.get(1));
        assertArrayEquals(new byte[]{5, 8, 4, 0, 0}, sent.get(2));
        // pad 11 takes the free player id 0; -1 then removes players 0 and 1
        assertArrayEquals(new byte[]{5, 8, 4, 0, 1}, sent.get(3));
        List<Byte> removed = new ArrayList<>();
        for (byte[] packet : sent.subList(4, 6)) {
            assertEquals(0, packet[4]);
            removed.add(packet[3]);
        }
        // Checks only the set of removed players, since -1 may go through its pads in any order.
        assertTrue(removed.contains((byte) 0) && removed.contains((byte) 1));
        // A second -1 with no pads left sends no packet, so the count stays at six.
        protocol.sendDelGamePadOrder(-1);
        assertEquals(6, rtc.local_dc.getSentBuffers().size());
    }

    private void openDataChannel() throws InterruptedException {
        JyConfig.getInstance().mApplication = RuntimeEnvironment.getApplication();
        JyConfig.getInstance().mEglBase = EglBase.create();
        CountDownLatch open = new CountDownLatch(1);
        rtc = new RtRtcClient(new RtRtcClient.Rt2Events() {
            @Override
            public void onDataChannelState(String state) {
                // Releases the latch once the channel reports "OPEN"; every other state is
                // ignored.
                if ("OPEN".equals(state)) open.countDown();
            }

            @Override
            public void onLocalDescription(SessionDescription sdp) {
                // Answers its own offer with the same SDP typed as ANSWER and actpass turned into
                // active, so this side takes the active DTLS role and the connection can complete
                // without a remote peer.
                rtc.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER,
                        sdp.description.replace("a=setup:actpass", "a=setup:active")));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onAddStream(VideoTrack videoTrack) {
            }

            @Override
            public void onDataChannelMsg(byte[] data) {
            }

            @Override
            public void onFileDataChannelMsg(byte[] data) {
            }

            @Override
            public void onRtcQos(Map<String, String> qos) {
            }
        }, null);
        // createOffer starts the exchange; the wait below fails the test if the channel has not
        // opened within ten seconds.
        rtc.createOffer();
        assertTrue(open.await(10, TimeUnit.SECONDS));
    }
}
