package com.briteto.roamtool.rt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.MsLimitBean;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtSignalingClientTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The message server: it admits the user token and answers an offer forwarded to the device. */
    private final WebSocketListener ms = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
            try {
                JSONObject msg = new JSONObject(text);
                if ("sign_in".equals(msg.getString("type"))) {
                    webSocket.send("{\"type\":\"sign_in_ack\",\"status\":\"" + ("u-1".equals(msg.getString("user_token")) ? 200 : 401) + "\",\"data\":{}}");
                } else if ("msg_spread".equals(msg.getString("type"))
                        && "offer".equals(msg.getJSONObject("data").getJSONObject("info").getString("type"))) {
                    webSocket.send("{\"type\":\"msg_spread\",\"data\":{\"key\":\"rtp-sdp\",\"info\":{\"type\":\"answer\",\"sdp\":{\"sdp\":\"v=0 answer\"}}}}");
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    };

    @Test
    public void logsInToTheMessageServerAndGetsTheAnswerToItsOffer() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(ms));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        RtConstants.userToken = "u-1";
        RtConstants.serverDeviceId = "dev-9";
        RtConstants.msLimitBean = new Gson().fromJson("{\"ms\":{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/ms\"}}", MsLimitBean.class);

        RtSignalingClient client = new RtSignalingClient(new Recorder());
        client.connect2MS();
        await(() -> log.contains("login"));
        client.sendOfferSdp("device", "dev-9", new SessionDescription(SessionDescription.Type.OFFER, "v=0 offer"));
        await(() -> log.contains("answer v=0 answer"));

        JSONObject offer = new JSONObject(received.get(1));
        assertEquals("dev-9", offer.getString("to_device_id"));
        assertEquals("v=0 offer", offer.getJSONObject("data").getJSONObject("info").getJSONObject("sdp").getString("sdp"));
        client.disconnect2Ms();
    }

    private class Recorder implements RtSignalingClient.OnSignalingClientListener {
        @Override public void onMsLoginSuccess() { log.add("login"); }
        @Override public void onMsg2H5(String msg) { }
        @Override public void onRoomDestroy(int roomId, String user_key, String nickname) { }
        @Override public void onManualVerifySignAck(String data) { }
        @Override public void onApplyVerifySignAck(String data) { }
        @Override public void onAddRoomInfoVerifyAck(String data) { }
        @Override public void onCloseRoomSign(String data) { }
        @Override public void onOutRoomSign(String data) { }
        @Override public void onRemoteDescription(SessionDescription sdp) { log.add(sdp.type.canonicalForm() + " " + sdp.description); }
        @Override public void onRemoteShutdownService(String data) { }
        @Override public void onRemoteIceCandidate(IceCandidate candidate) { }
        @Override public void onControlInfoSignAck(String data) { }
        @Override public void onPswVerifySuccessAck(String data) { }
        @Override public void onConnectRemoteError(int errorCode, String errorMessage, String data) { }
        @Override public void onReportError(String errorMessage) { }
        @Override public void onGetSupportSetting(String data) { }
        @Override public void onOtherAck(String string) { }
        @Override public void onHeartBeatAck() { }
        @Override public void onSendTurnsAck() { }
    }
}
