/*
 * Opens GameNewActivity against the MS. open() signs the engine in, waits for the TURN servers
 * acknowledgement, builds the screen and waits until rtcStartTime is set. The tests then read
 * private engine state by reflection, the RtRtcClient and its PeerConnection configuration and
 * data channel. From that state they check the ICE server credentials, the QoS overlay and
 * uploads, and the bytes a layout key sends. tearDown stops any game and calls finish on the
 * MainHarness.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.bean.MsLimitBean;
import com.briteto.roamtool.rt2.OnRtClientListener;
import com.briteto.roamtool.rt2.RtRtcClient;
import com.briteto.roamtool.rt2.RtWhaleCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameNewActivityTest {
    private final MainHarness h = new MainHarness();

    @After
    public void tearDown() {
        RtWhaleCloud.getInstance().stopGame(null);
        h.finish();
    }

    /**
     * Signs in to the MS, fetches the device's TURN servers and hands them over, then opens the screen as
     * MainActivity does on the acknowledgement, and waits until the stream is connected.
     */
    private GameNewActivity open(String userToken) throws Exception {
        // msLimitBean supplies only the MS address here; serverDeviceId is the device whose TURN
        // servers are fetched below.
        RtConstants.msLimitBean = new Gson().fromJson("{\"ms\":{\"url\":\"wss://www.roamhost.example/ms\"}}", MsLimitBean.class);
        RtConstants.userToken = userToken;
        RtConstants.serverDeviceId = "desk-pc";
        // a fresh engine, not signed in by an earlier test
        Field instance = RtWhaleCloud.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each latch is released by its one listener callback; the rest of SignalingListener does
        // nothing.
        CountDownLatch login = new CountDownLatch(1);
        CountDownLatch turns = new CountDownLatch(1);
        RtWhaleCloud.getInstance().setOnSignalingClientListener(new SignalingListener() {
            @Override
            public void OnMsLoginSuccess() {
                login.countDown();
            }

            @Override
            public void onSendTurnsAck() {
                turns.countDown();
            }
        });
        RtWhaleCloud.getInstance().connect2MS();
        // Login is awaited for at most 10 s before the TURN request is sent.
        assertTrue(login.await(10, TimeUnit.SECONDS));
        ApiRequest.getInstance().getTurns("device", "desk-pc");
        MainHarness.waitFor(() -> turns.getCount() == 0);
        GameNewActivity activity = Robolectric.buildActivity(GameNewActivity.class).setup().get();
        // rtcStartTime stays 0 until the stream connects, so a positive value is the signal to
        // return.
        MainHarness.waitFor(() -> activity.rtcStartTime > 0);
        return activity;
    }

    private static RtRtcClient rtc() throws Exception {
        // rtRtcClient is private, so it is read by reflection from the current singleton, which
        // open() replaced.
        Field rtc = RtWhaleCloud.class.getDeclaredField("rtRtcClient");
        rtc.setAccessible(true);
        return (RtRtcClient) rtc.get(RtWhaleCloud.getInstance());
    }

    /** The stream starts over the MS, its PeerConnection given the TURN server's credentials. */
    @Test
    public void startsAStreamingSession() throws Exception {
        GameNewActivity activity = open("user-token-d9");
        assertEquals(activity.getString(R.string.text_17),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Once the stream is connected, the latest toast is text_17 and the loading dialog has
        // been closed.
        assertFalse(activity.loadGameDialog.isShowing());
        Field config = PeerConnection.class.getDeclaredField("config");
        config.setAccessible(true);
        PeerConnection.IceServer turn = ((PeerConnection.RTCConfiguration) config.get(rtc().mPeerConnection)).iceServers.get(0);
        // The first ICE server must carry the TURN user name, u followed by digits, and a
        // non-empty password.
        assertTrue(turn.username.matches("u\\d+") && !turn.password.isEmpty());

        RtWhaleCloud.getInstance().stopGame(activity);
        // Idling lets the finish that stopGame triggers run before it is checked.
        MainHarness.idle();
        assertTrue(activity.isFinishing());
    }

    /** A sampled QoS fills the overlay, with the control attributes, and is uploaded. */
    @Test
    public void sampledQosShowsTheOverlayAndIsUploaded() throws Exception {
        // Both settings are stored before open() so the screen reads them when it is built.
        CacheManager.putGameSet("qosNetwork", true);
        CacheManager.putGameSet("is_Show_Ctrl_Info", true);
        GameNewActivity activity = open("user-token-d13");
        // uploads go at the stream's 30-s marks: each poll puts the start 30 s back
        MainHarness.waitFor(() -> {
            activity.rtcStartTime = System.currentTimeMillis() / 1000 - 30;
            return h.requested("api/uaQuality") && h.requested("api/uaServiceInfo")
                    && activity.tvShowInfo.getText().toString().contains(activity.getString(R.string.text_13));
        });
        // The overlay must also carry text_8 with a 0 ms reading.
        assertTrue(activity.tvShowInfo.getText().toString().contains(activity.getString(R.string.text_8) + ":0ms"));
    }

    /** A key of the played layout reaches the device in the keyboard order: W down, then W up. */
    @Test
    public void layoutKeyReachesTheDevice() throws Exception {
        GameNewActivity activity = open("user-token-keys");
        DataChannel input = rtc().local_dc;
        // The touches wait until the data channel reports OPEN.
        MainHarness.waitFor(() -> input.state() == DataChannel.State.OPEN);
        View w = null;
        for (int i = 0; i < activity.flyLayoutContainer.getChildCount(); i++) {
            View child = activity.flyLayoutContainer.getChildAt(i);
            // The W key is found by the resource name stored as a tag on its view.
            if ("iv_key_w".equals(child.getTag(R.id.tag_key_board_res_name))) w = child;
        }
        // The down and up touches at (1, 1) are 10 ms apart by event time.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // after the frame number: last index, keyboard (on the wire 6), button, key code (2 bytes), 1 down / 0 up
        List<DataChannel.Buffer> sent = input.getSentBuffers();
        // Exactly two buffers are sent: one for the press and one for the release.
        assertEquals(2, sent.size());
        // Offsets 1 to 6 are compared, skipping the frame number in byte 0; only the last byte
        // differs, 1 and then 0.
        assertTrue(Arrays.equals(new byte[]{6, 6, 1, 0, 51, 1}, Arrays.copyOfRange(sent.get(0).data.array(), 1, 7)));
        assertTrue(Arrays.equals(new byte[]{6, 6, 1, 0, 51, 0}, Arrays.copyOfRange(sent.get(1).data.array(), 1, 7)));
    }

    /**
     * Implements every signalling callback as a no-op so open() overrides only the two it waits
     * on.
     */
    private static class SignalingListener implements OnRtClientListener.OnSignalingClientListener {
        public void onMsg2H5(String msg) { }
        public void onApplyVerifySignAck(String msg) { }
        public void onManualVerifySignAck(String msg) { }
        public void onPswVerifySuccessAck(String msg) { }
        public void onSendTurnsAck() { }
        public void onAddRoomInfoVerifyAck(String msg) { }
        public void onCloseRoomSign(String msg) { }
        public void onOutRoomSign(String msg) { }
        public void onOtherAck(String msg) { }
        public void OnMsLoginSuccess() { }
        public void onReportError(String msg) { }
        public void onConnectRemoteError(int code, String msg, String remoteId) { }
        public void onRoomDestroy(int what, String msg, String transProxy) { }
    }
}
