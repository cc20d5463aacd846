package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.MsLimitBean;
import com.briteto.roamtool.rt2.OnRtClientListener;
import com.briteto.roamtool.rt2.RtWhaleCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameNewActivityTest {

    /** D9: the screen sends its settings, opens the RTC client and starts the stream over the MS. */
    @Test
    public void startsAStreamingSession() throws Exception {
        StandInServer.start();
        CacheManager.init(RuntimeEnvironment.getApplication());
        RtConstants.msLimitBean = new Gson().fromJson("{\"ms\":{\"url\":\"wss://www.roamhost.example/ms\"}}", MsLimitBean.class);
        RtConstants.userToken = "user-token-d9";
        RtConstants.serverDeviceId = "desk-pc";
        // a fresh engine, not signed in by an earlier test
        Field instance = RtWhaleCloud.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CountDownLatch login = new CountDownLatch(1);
        RtWhaleCloud.getInstance().setOnSignalingClientListener(new SignalingListener() {
            @Override
            public void OnMsLoginSuccess() {
                login.countDown();
            }
        });
        RtWhaleCloud.getInstance().connect2MS();
        assertTrue(login.await(10, TimeUnit.SECONDS));
        // as MainActivity does before it opens the screen (D5)
        RtWhaleCloud.getInstance().sendForwardTurnsMsg2Ms("device", "desk-pc");

        ActivityController<GameNewActivity> controller = Robolectric.buildActivity(GameNewActivity.class).setup();
        GameNewActivity activity = controller.get();
        long end = System.currentTimeMillis() + 10_000;
        while (activity.rtcStartTime == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(activity.rtcStartTime > 0);
        assertEquals(activity.getString(com.briteto.roamtool.R.string.text_17),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(activity.loadGameDialog.isShowing());

        RtWhaleCloud.getInstance().stopGame(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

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
