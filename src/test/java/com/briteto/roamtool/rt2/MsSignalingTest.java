package com.briteto.roamtool.rt2;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.ForwardMsgBean;
import com.briteto.roamtool.bean.MsLimitBean;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/** D1, D3, D5: RtSignalingClient logs in to the stand-in's MS and gets the verify and turns acknowledgements. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsSignalingTest {
    private final List<String> log = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void applyVerifyAndTurnsAreAcknowledged() throws Exception {
        StandInServer.start();
        RtConstants.userToken = "ms-user";
        RtConstants.msLimitBean = new Gson().fromJson("{\"ms\":{\"url\":\"wss://www.roamhost.example/ms\"}}", MsLimitBean.class);
        RtSignalingClient client = new RtSignalingClient(new Recorder());
        client.connect2MS();
        await("login");

        client.sendForwardMsg2Ms(forward("ApplyVerifySign"));
        await("apply mode 1");
        client.sendForwardMsg2Ms(forward("SendTurnSign"));
        await("turns");
        client.disconnect2Ms();
    }

    private static String forward(String key) {
        return new ForwardMsgBean(new ForwardMsgBean.DataBean("UA", "device", "dev-7", new HashMap<String, String>(), key),
                "UA", "dev-7", "CLI", "msg_spread").toString();
    }

    private void await(String entry) throws InterruptedException {
        for (int i = 0; i < 500 && !log.contains(entry); i++) {
            Thread.sleep(10);
        }
        assertTrue(log.toString(), log.contains(entry));
    }

    private class Recorder implements RtSignalingClient.OnSignalingClientListener {
        @Override public void onMsLoginSuccess() { log.add("login"); }
        @Override public void onMsg2H5(String msg) { }
        @Override public void onRoomDestroy(int roomId, String user_key, String nickname) { }
        @Override public void onManualVerifySignAck(String data) { }
        @Override public void onApplyVerifySignAck(String data) {
            log.add(data.contains("\"mode\":\"1\"") ? "apply mode 1" : data);
        }
        @Override public void onAddRoomInfoVerifyAck(String data) { }
        @Override public void onCloseRoomSign(String data) { }
        @Override public void onOutRoomSign(String data) { }
        @Override public void onRemoteDescription(SessionDescription sdp) { }
        @Override public void onRemoteShutdownService(String data) { }
        @Override public void onRemoteIceCandidate(IceCandidate candidate) { }
        @Override public void onControlInfoSignAck(String data) { }
        @Override public void onPswVerifySuccessAck(String data) { }
        @Override public void onConnectRemoteError(int errorCode, String errorMessage, String data) { log.add("error " + errorCode); }
        @Override public void onReportError(String errorMessage) { }
        @Override public void onGetSupportSetting(String data) { }
        @Override public void onOtherAck(String string) { }
        @Override public void onHeartBeatAck() { }
        @Override public void onSendTurnsAck() { log.add("turns"); }
    }
}
