/*
 * Keeps a WebSocket signaling link to the message server for a WebRTC remote session and turns
 * server messages into listener callbacks. connect2MS opens the socket, onWebsocketOpen sends the
 * sign_in login, and a 200 sign_in_ack marks the client logged in and starts the ping timer. The
 * ping timer and the error callback start the reconnect timer, which tears the socket down and
 * builds a new one. SDP offers and ICE candidates go out as msg_spread envelopes, and incoming
 * rtp-sdp answers and candidates come back through the same listener. The socket, both timers and
 * the two login flags are shared across these paths, and every connect and send runs on the thread
 * pool.
 */
package com.briteto.roamtool.rt2;

import android.text.TextUtils;
import android.util.Log;

import com.miretix.util.BaseUtil;
import com.miretix.util.ConsoleLog;
import com.miretix.util.LogUtil;
import com.miretix.util.ThreadManager;
import com.miretix.util.TimerUtil;
import com.briteto.jyengine.ms.OkWebSocketChannel;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.ForwardMsgBean;
import com.briteto.roamtool.bean.info.CandidateInfo;
import com.briteto.roamtool.bean.info.OfferInfo;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class RtSignalingClient {
    private OkWebSocket wsClient;
    private OnSignalingClientListener wsListener;
    private TimerUtil reConnectMsTimer;
    private TimerUtil heartBeatTimer;
    /**
     * Set only by a sign_in_ack with status 200 and cleared by disconnect2Ms.
     */
    private boolean isLoginMs;
    /**
     * Set when connect2MS or the reconnect timer opens a socket and cleared on successful login.
     * disconnect2Ms always clears it, so connect2MS can open a new socket afterwards.
     */
    private boolean isLoggingInMs;
    /**
     * Shared pool that OkWebSocket uses for every connect and send, so callers never wait on
     * network work.
     */
    private final ThreadPoolExecutor executor;


    /**
     * Callbacks get either the whole incoming message as JSON text (jsonObj.toString()) or only
     * its data object (onMsg2H5, onOtherAck). Which one depends on the branch in
     * onWebsocketMessage.
     */
    interface OnSignalingClientListener {

        void onMsLoginSuccess();

        void onMsg2H5(String msg);

        void onRoomDestroy(int roomId, String user_key, String nickname);

        void onManualVerifySignAck(String data);

        void onApplyVerifySignAck(String data);

        void onAddRoomInfoVerifyAck(String data);

        void onCloseRoomSign(String data);

        void onOutRoomSign(String data);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteShutdownService(String data);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onControlInfoSignAck(String data);

        void onPswVerifySuccessAck(String data);

        void onConnectRemoteError(int errorCode, String errorMessage, String data);

        void onReportError(String errorMessage);

        void onGetSupportSetting(String data);

        void onOtherAck(String string);

        void onHeartBeatAck();

        void onSendTurnsAck();
    }

    /**
     * The timers are only built here, not started. Nothing connects until connect2MS is called.
     */
    public RtSignalingClient(OnSignalingClientListener listener) {
        wsListener = listener;
        executor = ThreadManager.getPool();
        initTimer();
    }


    /**
     * Returns silently when msLimitBean or its ms entry is null. While a login is pending or done,
     * the flags make a second call a no-op.
     */
    void connect2MS() {
        if (RtConstants.msLimitBean == null || RtConstants.msLimitBean.getMs() == null) {
            return;
        }
        LogUtil.d("connect2MS:" + RtConstants.msLimitBean.getMs().getUrl());
        if (!isLoginMs && !isLoggingInMs) {
            isLoggingInMs = true;
            // Each connection gets a new listener instance bound to this client, so events from
            // any socket act on the shared fields.
            wsClient = new OkWebSocket(new OkWebSocketChannelListener());
            wsClient.connect(RtConstants.msLimitBean.getMs().getUrl());
        }
    }


    private void initTimer() {
        //ping
        heartBeatTimer = new TimerUtil() {
            @Override
            public void runnable() {
                try {
                    if (wsClient != null) {
                        OkWebSocketChannel.WebSocketConnectionState state = wsClient.getState();
                        if (state == null) {
                            return;
                        }
                        LogUtil.d("initTimer wsClient.getState:" + state.name());
                        if (state == OkWebSocketChannel.WebSocketConnectionState.CONNECTED) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("type", "ping");
                                jsonObject.put("from_tag", "UA");
                                wsClient.async_send(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (heartBeatTimer != null) {
                                    heartBeatTimer.stop();
                                }
                                reportError("ping2MS error: " + e.toString());
                            }
                        } else if (state == OkWebSocketChannel.WebSocketConnectionState.ERROR) {
                            if (reConnectMsTimer != null) {
                                reConnectMsTimer.start(10000, 10000);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure in the tick, for example from wsClient becoming null
                    // between reads, is handled by starting the reconnect timer.
                    ConsoleLog.out("RtSignalingClient initTimer e=" + e.getMessage());
                    //出现异常重新连接
                    if (reConnectMsTimer != null) {
                        reConnectMsTimer.start(10000, 10000);
                    }
                }
            }
        };

        // disconnect2Ms runs first, stopping both timers and reporting the disconnect. The 3000 ms
        // sleep then blocks the timer's thread. The new socket is built directly, skipping
        // connect2MS's flag checks and its null check on msLimitBean.
        reConnectMsTimer = new TimerUtil() {
            @Override
            public void runnable() {
                disconnect2Ms();
                isLoggingInMs = true;
                try {
                    Thread.sleep(3000);//休眠3秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wsClient = new OkWebSocket(new OkWebSocketChannelListener());
                wsClient.connect(RtConstants.msLimitBean.getMs().getUrl());
            }
        };
    }

    /**
     * Afterwards every send method drops its message, because wsClient is null, until a new socket
     * is built.
     */
    void disconnect2Ms() {
        isLoggingInMs = false;
        isLoginMs = false;
        if (wsClient != null) {
            wsClient.disconnect(true);
            wsClient = null;
        }
        if (heartBeatTimer != null) {
            heartBeatTimer.stop();
        }
        if (reConnectMsTimer != null) {
            reConnectMsTimer.stop();
        }
        // Reported on every call, including the teardown done by each reconnect attempt.
        reportError("ms连接断开");
    }

    /**
     * Drops the message silently when there is no socket or no state. When the state is not
     * CONNECTED, it reports the state name and drops the message without queuing it.
     */
    void sendForwardMsg2Ms(String msg) {
        OkWebSocket client = wsClient;
        OkWebSocketChannel.WebSocketConnectionState state = client != null ? client.getState() : null;
        if (state != null) {
            LogUtil.d("sendForwardMsg2Ms wsClient.getState:" + state.name());
            if (state == OkWebSocketChannel.WebSocketConnectionState.CONNECTED) {
                LogUtil.d("sendForwardMsg2Ms :" + msg);
                client.async_send(msg);
            } else {
                reportError(String.format("ms已断开 state = %s", state.name()));
            }
        }
    }

    /**
     * A type of "device" addresses the envelope to serverDeviceId, and any other type to
     * roomDeviceId. Unlike sendForwardMsg2Ms, this does not check the connection state before
     * sending.
     */
    void sendOfferSdp(String type, String toId, SessionDescription sdp) {
        OkWebSocket client = wsClient;
        if (client == null) {
            return;
        }
        LogUtil.d("sendOfferSdp:" + sdp.type.canonicalForm() + " / " + sdp.type.name() + " / " + sdp.description);
        String toTag = "UA";
        String toDeviceId = "device".equals(type) ? RtConstants.serverDeviceId : RtConstants.roomDeviceId;

        // The text is always labelled "offer", whatever sdp.type says.
        OfferInfo.SdpBean sdpBean = new OfferInfo.SdpBean(sdp.description, "offer");
        OfferInfo offerInfo = new OfferInfo(sdpBean, "offer");

        // The data key "rtp-sdp" is the same key onWebsocketMessage uses to dispatch incoming
        // answers and candidates.
        ForwardMsgBean bean = new ForwardMsgBean(new ForwardMsgBean.DataBean("CLI", type, toId, offerInfo, "rtp-sdp"),
                "UA", toDeviceId, toTag, "msg_spread");

        LogUtil.d("sendToPeer_offer: " + bean.toString());
        client.async_send(bean.toString());
    }

    /**
     * Routing works as in sendOfferSdp. The info type "sdp" matches the incoming branch that
     * rebuilds an IceCandidate from sdp, sdpMid and sdpMLineIndex.
     */
    void sendLocalIceCandidate(String type, String toId, IceCandidate iceCandidate) {
        OkWebSocket client = wsClient;
        if (client == null) {
            return;
        }

        String toTag = "UA";
        String toDeviceId = "device".equals(type) ? RtConstants.serverDeviceId : RtConstants.roomDeviceId;

        CandidateInfo.SdpBean sdpBean = new CandidateInfo.SdpBean(iceCandidate.sdp, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid);
        CandidateInfo candidateInfo = new CandidateInfo(sdpBean, "sdp");

        ForwardMsgBean bean = new ForwardMsgBean(new ForwardMsgBean.DataBean("CLI", type, toId, candidateInfo, "rtp-sdp"),
                "UA", toDeviceId, toTag, "msg_spread");

        LogUtil.d("sendToPeer_candidate: " + bean.toString());
        client.async_send(bean.toString());
    }

    /**
     * Sends the user token with type sign_in. The reply arrives later as sign_in_ack in
     * onWebsocketMessage.
     */
    private void login2MS() {
        if (wsClient != null) {
            LogUtil.d("login2MS");
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("user_token", RtConstants.userToken);
                jsonObj.put("type", "sign_in");
                jsonObj.put("from_tag", "UA");
                wsClient.async_send(jsonObj.toString());
                // reportError also carries progress notes, so the listener's onReportError sees
                // "login2MS" even when sending worked.
                reportError("login2MS");
            } catch (JSONException e) {
                e.printStackTrace();
                reportError("login2MS json error: " + e.toString());
            } catch (Exception e) {
                reportError("login2MS error: " + e.toString());
            }
        }
    }


    /**
     * Logs the text and passes it to the listener. The listener given to the constructor must not
     * be null, or every report fails.
     */
    private void reportError(final String msg) {
        LogUtil.e("reportError:" + msg);
        wsListener.onReportError(msg);
    }

    class OkWebSocketChannelListener implements OkWebSocketChannel.WebSocketEvent {

        @Override
        public void onWebsocketOpen() {
            LogUtil.d("onWebsocketOpen");
            // Stopping the reconnect timer first keeps a successful reconnect from being torn down
            // by the next tick.
            reConnectMsTimer.stop();
            login2MS();
        }

        @Override
        public void onWebsocketMessage(final String msg) {
            LogUtil.d(msg);
            JSONObject jsonObj;
            // Stays null-initialised so the catch branch below can log it.
            JSONObject data = null;
            String type;
            String status;
            try {
                // A message needs a top-level data object and a string type. Anything else,
                // including a ping_ack with no data, is dropped here.
                jsonObj = new JSONObject(msg);
                data = jsonObj.getJSONObject("data");
                type = jsonObj.getString("type");
            } catch (JSONException e) {
                return;
            }
            try {
                // Messages with a status field are treated as replies. A missing status throws,
                // and the catch below handles the message as a forwarded signal dispatched by
                // data.key. A reply whose status is not 200 is dropped unless it is sign_in_ack.
                status = jsonObj.getString("status");
                if ("200".equals(status) || (type != null && "sign_in_ack".equals(type))) {
                    //成功的回复或登录回复,继续处理
                } else {
                    return;
                }
                switch (type) {
                    case "ping_ack":
                        wsListener.onHeartBeatAck();
                        return;
                    case "msg_spread_ack":
                        // A missing key throws into the catch branch. There the key lookup fails
                        // again and the message is dropped.
                        String key = data.getString("key");
                        if ("SendTurnSign".equals(key)) {
                            wsListener.onSendTurnsAck();
                        } else {
                            wsListener.onOtherAck(data.toString());
                        }
                        return;
                    case "sign_in_ack":
                        //登陆信令服务器成功
                        if ("200".equals(status)) {
                            LogUtil.d("ms登录成功");
                            reportError("ms登录成功");
                            isLoginMs = true;//登陆ms成功
                            isLoggingInMs = false;
                            wsListener.onMsLoginSuccess();
                            // The heartbeat starts only after login, so pings never precede
                            // sign_in.
                            heartBeatTimer.start(10000, 30000);
                        } else {
                            //ms登录失败
                            reConnectMsTimer.start(10000, 10000);
                        }
                        return;
                    default:
                        return;
                }
            } catch (JSONException e) {
                //没有status字段(或读取key失败)时,按data中的key分发信令
                Log.i("logs", "data json====" + data);
                // msg_to_h5 always reaches onMsg2H5 with the data object. An as_room_destroy key
                // first also fires onRoomDestroy, where optInt and optString give 0 and "" for
                // absent fields.
                if ("msg_to_h5".equals(type)) {
                    try {
                        if (BaseUtil.equals(data.getString("key"), "as_room_destroy")) {
                            wsListener.onRoomDestroy(data.optInt("room_id"), data.optString("user_key"), data.optString("nickname"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    wsListener.onMsg2H5(data.toString());
                    return;
                }
                String key;
                try {
                    key = data.getString("key");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }

                // status1 comes from data.info.retcode, or else data.info.status. For example, a
                // PasswordVerifySignAck with info {"status":"202"} gives "202" and leads to error
                // 4102. If neither field exists, the five verify and start acks are dropped, while
                // other keys go on with status1 null.
                String status1 = null;
                try {
                    status1 = data.getJSONObject("info").getString("retcode");
                } catch (JSONException e1) {
                    try {
                        status1 = data.getJSONObject("info").getString("status");
                    } catch (JSONException e2) {
                        if (BaseUtil.equals("ApplyVerifySignAck", key)
                                || BaseUtil.equals("ManualVerifySignAck", key)
                                || BaseUtil.equals("AddRoomInfoVerifyAck", key)
                                || BaseUtil.equals("StartRtcSignAck", key)
                                || BaseUtil.equals("PasswordVerifySignAck", key)) {
                            return;
                        }
                    }
                }
                // Failures go to onConnectRemoteError with a fixed code per key (4097–4103), the
                // raw status and the whole message.
                switch (key) {
                    case "ApplyVerifySignAck":
                        //状态信息
                        if (BaseUtil.equals(status1, "200")) {
                            wsListener.onApplyVerifySignAck(jsonObj.toString());
                        } else {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_ERROR_OTHER, status1, jsonObj.toString());
                        }
                        break;
                    case "ManualVerifySignAck":
                        // A 500 status maps to TYPE_REMOTE_REFUSE_APPLY, and any other non-200 status to
                        // TYPE_REMOTE_ERROR_OTHER.
                        if (BaseUtil.equals(status1, "200")) {
                            wsListener.onManualVerifySignAck(jsonObj.toString());
                        } else if (BaseUtil.equals(status1, "500")) {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_REFUSE_APPLY, status1, jsonObj.toString());
                        } else {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_ERROR_OTHER, status1, jsonObj.toString());
                        }
                        break;
                    case "PasswordVerifySignAck":
                        // A 202 status maps to TYPE_REMOTE_PSW_VERIFY_PSW_FAIL, and any other non-200 status
                        // to TYPE_REMOTE_PSW_VERIFY_ERROR.
                        if (BaseUtil.equals(status1, "200")) {
                            wsListener.onPswVerifySuccessAck(jsonObj.toString());
                        } else if (BaseUtil.equals(status1, "202")) {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_PSW_VERIFY_PSW_FAIL, status1, jsonObj.toString());
                        } else {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_PSW_VERIFY_ERROR, status1, jsonObj.toString());
                        }
                        break;
                    case "AddRoomInfoVerifyAck":
                        //状态信息
                        if (BaseUtil.equals(status1, "200")) {
                            wsListener.onAddRoomInfoVerifyAck(jsonObj.toString());
                        } else {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_JOIN_ROOM_FAIL, status1, jsonObj.toString());
                        }
                        break;
                    case "StartRtcSignAck":
                        // A successful StartRtcSignAck fires no callback. Only failures are
                        // reported.
                        if (!BaseUtil.equals(status1, "200")) {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_REMOTE_CONNECT_RTC_FAIL, status1, jsonObj.toString());
                        }
                        break;
                    case "GetChangeSettingSignAck":
                        wsListener.onGetSupportSetting(jsonObj.toString());
                        break;
                    case "CloseRoomSign":
                        wsListener.onCloseRoomSign(jsonObj.toString());
                        break;
                    case "OutRoomSign":
                        wsListener.onOutRoomSign(jsonObj.toString());
                        break;
                    case "rtp-sdp":
                        try {
                            // Only "answer" and "sdp" info types are handled. Other info types and
                            // any JSON error are ignored without a report.
                            JSONObject infoObj = data.getJSONObject("info");
                            String infoType = infoObj.getString("type");
                            LogUtil.d("rtp-sdp:" + String.format("infoType = %s", infoType));

                            if ("answer".equals(infoType)) {
                                JSONObject midObj = infoObj.getJSONObject("sdp");
                                String tempSdp = midObj.getString("sdp");
                                SessionDescription sessionDescription = new
                                        SessionDescription(SessionDescription.Type.ANSWER, tempSdp);
                                wsListener.onRemoteDescription(sessionDescription);
                            } else if ("sdp".equals(infoType)) {
                                JSONObject can = infoObj.getJSONObject("sdp");
                                String candidate = can.getString("candidate");
                                String sdpMid = can.getString("sdpMid");
                                int sdpMLineIndex = can.getInt("sdpMLineIndex");
                                // Empty values are replaced with "" before the IceCandidate is
                                // built.
                                sdpMid = TextUtils.isEmpty(sdpMid) ? "" : sdpMid;
                                candidate = TextUtils.isEmpty(candidate) ? "" : candidate;
                                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                                wsListener.onRemoteIceCandidate(iceCandidate);
                            }
                        } catch (JSONException e1) {
                        }
                        break;
                    // All three signals go to the one shutdown callback with the whole message.
                    case "CloseRemoteConnectSign":
                    case "SessionOutSign":
                    case "GameProcessExistsAck"://被控端程序不存在
                        wsListener.onRemoteShutdownService(jsonObj.toString());
                        break;
                    //改变设置信令的回复
                    case "ChangeSettingSignAck":
                        // Like StartRtcSignAck, only a non-200 reply produces a callback.
                        if (!BaseUtil.equals(status1, "200")) {
                            wsListener.onConnectRemoteError(RtConstants.TYPE_SETTING_FAIL, status1, jsonObj.toString());
                        }
                        break;
                    case "ControlInfoSignAck":
                        wsListener.onControlInfoSignAck(jsonObj.toString());
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onWebSocketClose() {
            // Only reports the close. A close alone never starts the reconnect timer.
            LogUtil.d("onWebSocketClose");
            reportError("onWebSocketClose");
        }

        @Override
        public void onWebSocketError(String description) {
            reportError("连接中断,网络异常");
            LogUtil.e("onWebSocketError 连接中断,网络异常:" + description);
            // The reconnect timer starts, with arguments 5000 and 10000, only while a socket
            // exists and is not CONNECTED.
            OkWebSocket client = wsClient;
            if (client != null && client.getState() != OkWebSocketChannel.WebSocketConnectionState.CONNECTED) {
                reConnectMsTimer.start(5000, 10000);
            }
        }
    }


    /**
     * Moves connect and send onto the shared pool, so both return before any network work happens.
     */
    private class OkWebSocket extends OkWebSocketChannel {
        public OkWebSocket(WebSocketEvent webSocketEvents) {
            super(webSocketEvents);
        }


        @Override
        public boolean async_send(final String message) {
            executor.execute(() -> OkWebSocket.super.async_send(message));
            return true;
        }

        @Override
        public void connect(String ws_url) {
            executor.execute(() -> OkWebSocket.super.connect(ws_url));
        }
    }
}
