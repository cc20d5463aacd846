/*
 * A singleton that drives one remote session, with either a remote device or a room. Session
 * messages are wrapped in ForwardMsgBean envelopes and sent through the signaling client.
 * SignalingListener relays that client's callbacks to the UI listeners and hands remote SDP and
 * ICE candidates to the RTC client. initRtcClient builds the WebRTC client and controller
 * protocol. startGame sends the start signal, arms a 20-second connect timeout and creates the
 * offer. RtcListener returns local SDP and candidates through signaling, and turns ICE state, data
 * channel feedback and once-per-second stats into UI callbacks. stopGame clears the session and
 * tears the client down.
 */
package com.briteto.roamtool.rt2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.miretix.util.InputDevicesUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.TimerUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.bs.httpEntity.TurnEntity;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.ForwardMsg2ParseBean;
import com.briteto.roamtool.bean.ForwardMsgBean;
import com.briteto.roamtool.bean.QosDetailBean;
import com.briteto.roamtool.bean.info.TurnsInfo;
import com.briteto.roamtool.handler.ControllerProtocol;
import com.briteto.roamtool.input.controller.ControllerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * rt2 引擎(远程设备/房间)：持有信令客户端，把转发给被控端的消息组好发出，
 * 并把信令客户端的回调转给界面的 OnRtClientListener
 */
public class RtWhaleCloud {
    /**
     * volatile so that getInstance's double-checked locking publishes a fully built instance.
     */
    private static volatile RtWhaleCloud instance;

    /**
     * Created once in the constructor with SignalingListener, and lives as long as the singleton.
     */
    private final RtSignalingClient signalingClient;
    /**
     * Either listener may be null, and every relay checks before calling it.
     */
    private OnRtClientListener.OnSignalingClientListener signalingListener;
    private OnRtClientListener.OnRtcClientListener rtcListener;

    /**
     * 当前会话：device(远程设备) 或 room(房间)，及其 id
     */
    private String conversationType = "";
    /**
     * Only conversationType "device" routes messages to the server device. Any other value,
     * including the empty string, is treated as a room.
     */
    private String conversationId = "";
    private boolean hasPhysicsMouse;

    /**
     * 串流：RTC 客户端(视频、数据通道)和控制器数据包
     */
    private RtRtcClient rtRtcClient;
    /**
     * Null before initRtcClient and after closeRtcClient, so callers must check it.
     */
    private ControllerProtocol controllerProtocol;
    private static final long RTC_CONNECT_TIMEOUT = 20_000;
    /**
     * Fires on the main handler only if ICE reaches neither CONNECTED nor FAILED within 20 s of
     * startGame. Closing the client also cancels it.
     */
    private final Runnable rtcConnectTimeout = () -> {
        if (rtcListener != null) rtcListener.onRtcConnectTimeout();
    };

    /**
     * 串流连上后每秒取一次 RTC 统计(QoS)；上一次统计的时间和帧数用来算帧率
     */
    private final TimerUtil qosTimer = new TimerUtil() {
        @Override
        public void runnable() {
            // The field is read once into a local, so the null check and the call use the same
            // client.
            RtRtcClient rtc = rtRtcClient;
            if (rtc != null) {
                rtc.getStats();
            }
        }
    };
    /**
     * A lastQosTime of 0 means there is no earlier sample, and rate then reports 0.
     */
    private long lastQosTime, lastFramesReceived, lastFramesDecoded;
    /**
     * Reset in closeRtcClient so each new client reports its first frame once.
     */
    private boolean firstFrameRendered;

    /**
     * 输入设备增减时重新判断有没有物理鼠标，有变化告诉界面
     */
    private InputManager inputManager;
    /**
     * Every add, remove or change rescans all devices instead of trusting the one id, and the UI
     * hears only when the result flips.
     */
    private final InputManager.InputDeviceListener inputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            updatePhysicsMouse(deviceId);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            updatePhysicsMouse(deviceId);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            updatePhysicsMouse(deviceId);
        }
    };

    private RtWhaleCloud() {
        signalingClient = new RtSignalingClient(new SignalingListener());
    }

    public static RtWhaleCloud getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (RtWhaleCloud.class) {
                if (instance == null) {
                    instance = new RtWhaleCloud();
                }
            }
        }
        return instance;
    }

    public void setOnSignalingClientListener(OnRtClientListener.OnSignalingClientListener listener) {
        signalingListener = listener;
    }

    public void setOnRtcClientListener(OnRtClientListener.OnRtcClientListener listener) {
        rtcListener = listener;
    }

    public void connect2MS() {
        signalingClient.connect2MS();
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean isRemoteConnect() {
        return "device".equals(conversationType);
    }

    public boolean isHasPhysicsMouse() {
        return hasPhysicsMouse;
    }

    /**
     * 申请连接远程设备(api/device/applyConnection 成功后)
     */
    public void sendForwardApplyConversationMsg2Ms() {
        // The session is set before sendForward because sendForward reads it to pick the target.
        conversationType = "device";
        conversationId = RtConstants.sc_id;
        sendForward("ApplyVerifySign", new HashMap<String, String>());
    }

    /**
     * 被控端要求人工校验：把申请反馈中的信息转回去
     */
    public void sendManualVerifySignMsg2Ms(String msg) {
        ForwardMsg2ParseBean bean = JsonUtil.parseJson(msg, ForwardMsg2ParseBean.class);
        // If msg does not parse, or lacks data or info, an empty map is forwarded instead of null.
        HashMap<String, String> info = bean != null && bean.getData() != null ? bean.getData().getInfo() : null;
        sendForward("ManualVerifySign", info != null ? info : new HashMap<String, String>());
    }

    /**
     * 被控端要求密码校验：把页面输入的密码发过去
     */
    public void sendPswVerifyMsg2Ms(String password) {
        HashMap<String, String> info = new HashMap<>();
        info.put("password", password);
        sendForward("PasswordVerifySign", info);
    }

    /**
     * 申请加入房间(房间 id 也是它在信令里的设备 id)
     */
    public void sendAddRoomInfoVerifyMsg2Ms(String roomId) {
        // The room id becomes the conversation id, and the non-"device" type routes the message to
        // roomDeviceId.
        conversationType = "room";
        conversationId = roomId;
        sendForward("AddRoomInfoVerify", new HashMap<String, String>());
    }

    /**
     * 把打洞地址发给被控端(设备或房间)
     */
    public void sendForwardTurnsMsg2Ms(String conType, String conId) {
        // Any conType other than "device" is routed as a room.
        conversationType = conType;
        conversationId = conId;
        sendForward("SendTurnSign", RtConstants.turnsInfo);
    }

    public void sendSettingInfoMsg2Ms(boolean isInit, String pixel, String fps, String decodeType) {
        HashMap<String, String> info = new HashMap<>();
        // The flag travels as the string "1" or "0".
        info.put("init", isInit ? "1" : "0");
        info.put("pixel", pixel);
        info.put("fps", fps);
        info.put("decode_type", decodeType);
        sendForward("ChangeSettingSign", info);
    }

    public void sendGetSupportInfo() {
        sendForward("GetChangeSettingSign", new HashMap<String, String>());
    }

    /**
     * 通知被控端开始串流，并发出 offer(经信令转发)
     */
    public void startGame() {
        // StartRtcSign is sent even without a client, while the timeout and offer need a peer
        // connection. removeCallbacks first means a repeated call restarts the 20 s instead of
        // stacking timers.
        sendForward("StartRtcSign", new HashMap<String, String>());
        if (rtRtcClient != null && rtRtcClient.getPeerConnection() != null) {
            MainHandler.getInstance().removeCallbacks(rtcConnectTimeout);
            MainHandler.getInstance().postDelayed(rtcConnectTimeout, RTC_CONNECT_TIMEOUT);
            rtRtcClient.createOffer();
        }
    }

    public void sendRtcConnectSuccess() {
        sendForward("ControlInfoSign", new HashMap<String, String>());
    }

    /**
     * 建立串流的 RTC 客户端：打洞地址取自 getTurns，画面送到 videoRenderView(非 legacy 渲染时)
     */
    public void initRtcClient(View videoRenderView, View legacyRenderView) {
        // A repeat call releases the previous client, timer and input listener first.
        closeRtcClient();
        JyConfig config = JyConfig.getInstance();
        // The application is taken from the view only when JyConfig has none yet.
        if (config.mApplication == null) {
            config.mApplication = (Application) videoRenderView.getContext().getApplicationContext();
        }
        config.mEglBase = EglBase.create();
        // The remote renderer is set only when legacy rendering is off and the view is a
        // VideoSink. Otherwise it is null and onAddStream attaches nothing.
        config.mRemoteRenderer = !config.isRenderLegacy() && videoRenderView instanceof VideoSink ? (VideoSink) videoRenderView : null;
        List<TurnEntity> turns = new ArrayList<>();
        // Each TURN entry is converted into an engine TurnEntity. With no turnsInfo, the list
        // stays empty.
        if (RtConstants.turnsInfo != null && RtConstants.turnsInfo.getTurns() != null) {
            for (TurnsInfo.TurnsBean turn : RtConstants.turnsInfo.getTurns()) {
                turns.add(new TurnEntity(turn.getTurn_url(), turn.getUsername(), turn.getPassword()));
            }
        }
        config.turns = turns;
        rtRtcClient = new RtRtcClient(new RtcListener(), null);
        controllerProtocol = new ControllerProtocol(rtRtcClient);
        // The initial mouse state is taken here without a callback. onPhysicsMouseChanged fires
        // only on later changes.
        hasPhysicsMouse = findPhysicsMouse();
        inputManager = (InputManager) config.mApplication.getSystemService(Context.INPUT_SERVICE);
        // A null handler means callbacks arrive on the calling thread's looper.
        inputManager.registerInputDeviceListener(inputDeviceListener, null);
    }

    public ControllerProtocol getControllerProtocol() {
        return controllerProtocol;
    }

    /**
     * Returns true at the first device the utility classes as a mouse, and false when none is
     * found.
     */
    private boolean findPhysicsMouse() {
        InputDevicesUtil devices = InputDevicesUtil.getService(JyConfig.getInstance().mApplication);
        for (int id : InputDevice.getDeviceIds()) {
            if (devices.getInputDeviceType(id) == InputDevicesUtil.DEVICE_TYPE_MOUSE) {
                return true;
            }
        }
        return false;
    }

    private void updatePhysicsMouse(int deviceId) {
        boolean has = findPhysicsMouse();
        if (has != hasPhysicsMouse) {
            hasPhysicsMouse = has;
            // The id passed is the device that triggered the rescan, which need not be the mouse
            // itself.
            if (rtcListener != null) rtcListener.onPhysicsMouseChanged(has, deviceId);
        }
    }

    /**
     * 把已连接的游戏手柄都告诉被控端
     */
    public void sendAllInsertGamePad() {
        // Does nothing before initRtcClient or after the client is closed.
        if (controllerProtocol == null) {
            return;
        }
        for (int id : InputDevice.getDeviceIds()) {
            // One add-gamepad order is sent for each device ControllerManager accepts as a
            // controller.
            if (ControllerManager.isController(InputDevice.getDevice(id))) {
                controllerProtocol.sendAddGamePadOrder(id);
            }
        }
    }

    public void sendKeyBoardOrderNew(ArrayList<KeyEvent> keyEvents) {
        if (controllerProtocol != null) {
            controllerProtocol.sendKeyBoardOrder(keyEvents);
        }
    }

    private void closeRtcClient() {
        MainHandler.getInstance().removeCallbacks(rtcConnectTimeout);
        qosTimer.stop();
        // Zeroed so the first QoS sample of the next client reports a frame rate of 0 rather than
        // a rate against old counters.
        lastQosTime = 0;
        firstFrameRendered = false;
        // Unregistered here because initRtcClient registers the listener again for every new
        // client.
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
        }
        if (rtRtcClient != null) {
            rtRtcClient.removeCallback();
            rtRtcClient.close();
            rtRtcClient = null;
            controllerProtocol = null;
        }
    }

    /**
     * 结束当前会话；游戏界面随之关闭，首页(任务根)保留
     */
    public void stopGame(Activity activity) {
        LogUtil.d("stopGame " + conversationType + " " + conversationId);
        // The session is cleared before teardown, so later forwards go out as room messages with
        // an empty id.
        conversationType = "";
        conversationId = "";
        hasPhysicsMouse = false;
        closeRtcClient();
        if (rtcListener != null) {
            rtcListener.onStopGame();
        }
        // The game screen closes only when it is not the task root, so a root activity stays open.
        if (activity != null && !activity.isTaskRoot()) {
            activity.finish();
        }
    }

    private void sendForward(String key, Object info) {
        // Anything but "device" becomes "room", for example an empty type after stopGame.
        String type = "device".equals(conversationType) ? "device" : "room";
        // Device sessions address serverDeviceId and room sessions address roomDeviceId.
        String toDeviceId = "device".equals(type) ? RtConstants.serverDeviceId : RtConstants.roomDeviceId;
        ForwardMsgBean bean = new ForwardMsgBean(new ForwardMsgBean.DataBean("CLI", type, conversationId, info, key),
                "UA", toDeviceId, "UA", "msg_spread");
        signalingClient.sendForwardMsg2Ms(bean.toString());
    }

    /**
     * 信令客户端的内部回调转为界面的回调
     */
    private class SignalingListener implements RtSignalingClient.OnSignalingClientListener {

        @Override
        public void onMsLoginSuccess() {
            if (signalingListener != null) signalingListener.OnMsLoginSuccess();
        }

        @Override
        public void onMsg2H5(String msg) {
            if (signalingListener != null) signalingListener.onMsg2H5(msg);
        }

        @Override
        public void onRoomDestroy(int roomId, String user_key, String nickname) {
            // The signaling client's room id, user key and nickname fill the UI's what, msg and
            // transProxy parameters.
            if (signalingListener != null) signalingListener.onRoomDestroy(roomId, user_key, nickname);
        }

        @Override
        public void onManualVerifySignAck(String data) {
            if (signalingListener != null) signalingListener.onManualVerifySignAck(data);
        }

        @Override
        public void onApplyVerifySignAck(String data) {
            if (signalingListener != null) signalingListener.onApplyVerifySignAck(data);
        }

        @Override
        public void onAddRoomInfoVerifyAck(String data) {
            if (signalingListener != null) signalingListener.onAddRoomInfoVerifyAck(data);
        }

        @Override
        public void onCloseRoomSign(String data) {
            if (signalingListener != null) signalingListener.onCloseRoomSign(data);
        }

        @Override
        public void onOutRoomSign(String data) {
            if (signalingListener != null) signalingListener.onOutRoomSign(data);
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            // The remote SDP is dropped when no RTC client exists yet.
            if (rtRtcClient != null) {
                rtRtcClient.setRemoteDescription(sdp);
            }
        }

        @Override
        public void onRemoteShutdownService(String data) {
            if (rtcListener != null) rtcListener.onRemoteShutdownService(data);
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            if (rtRtcClient != null) {
                rtRtcClient.addRemoteIceCandidate(candidate);
            }
        }

        @Override
        public void onControlInfoSignAck(String data) {
            if (rtcListener != null) rtcListener.onControlInfoSignAck(data);
        }

        @Override
        public void onPswVerifySuccessAck(String data) {
            if (signalingListener != null) signalingListener.onPswVerifySuccessAck(data);
        }

        @Override
        public void onConnectRemoteError(int errorCode, String errorMessage, String data) {
            if (signalingListener != null) signalingListener.onConnectRemoteError(errorCode, errorMessage, data);
        }

        @Override
        public void onReportError(String errorMessage) {
            if (signalingListener != null) signalingListener.onReportError(errorMessage);
        }

        @Override
        public void onGetSupportSetting(String data) {
            if (rtcListener != null) rtcListener.onGetSupportSetting(data);
        }

        @Override
        public void onOtherAck(String string) {
            if (signalingListener != null) signalingListener.onOtherAck(string);
        }

        /**
         * Heartbeat replies are not passed to the UI.
         */
        @Override
        public void onHeartBeatAck() {
        }

        @Override
        public void onSendTurnsAck() {
            if (signalingListener != null) signalingListener.onSendTurnsAck();
        }
    }

    /**
     * RTC 客户端的回调：offer 和 ICE 候选经信令发给被控端，连接状态、数据通道转给界面
     */
    private class RtcListener implements RtRtcClient.Rt2Events {

        private String conversationType() {
            // Uses the same device-or-room rule as sendForward, so SDP and candidates follow the
            // session messages.
            return "device".equals(conversationType) ? "device" : "room";
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            signalingClient.sendOfferSdp(conversationType(), conversationId, sdp);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // The timeout is cancelled on either final outcome, even when no UI listener is set.
            if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.FAILED) {
                MainHandler.getInstance().removeCallbacks(rtcConnectTimeout);
            }
            if (rtcListener == null) {
                return;
            }
            switch (state) {
                case CONNECTED:
                    // Stats start at 1 s after connecting and repeat every second, until
                    // disconnect, close or failure.
                    qosTimer.start(1000, 1000);
                    rtcListener.onGameStart();
                    rtcListener.onVideoStreamStatus(RtConstants.RTC_CONNECT_SUCCESS);
                    break;
                case DISCONNECTED:
                    qosTimer.stop();
                    rtcListener.onVideoStreamStatus(RtConstants.RTC_CONNECT_DISCONNECT);
                    break;
                case CLOSED:
                    qosTimer.stop();
                    rtcListener.onVideoStreamStatus(RtConstants.RTC_CONNECT_CLOSE);
                    break;
                case FAILED:
                    qosTimer.stop();
                    rtcListener.onVideoStreamStatus(RtConstants.RTC_CONNECT_FAILED);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            signalingClient.sendLocalIceCandidate(conversationType(), conversationId, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            LogUtil.d("onIceCandidatesRemoved: " + candidates.length);
        }

        @Override
        public void onAddStream(VideoTrack videoTrack) {
            if (JyConfig.getInstance().mRemoteRenderer != null) {
                videoTrack.addSink(JyConfig.getInstance().mRemoteRenderer);
            }
        }

        /**
         * 被控端的反馈是 JSON：eventType，光标图标 cursorIcon(Base64)和热点 x_offset、y_offset，
         * 指针位置 xScale、yScale(按画面比例)
         */
        @Override
        public void onDataChannelMsg(byte[] data) {
            String text = new String(data, StandardCharsets.UTF_8).trim();
            // Messages that are not JSON objects, or that arrive with no UI listener, are ignored.
            if (!text.startsWith("{") || rtcListener == null) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(text);
                Rt2FeedBackEvent event = new Rt2FeedBackEvent();
                // A missing eventType throws JSONException and invalid Base64 throws
                // IllegalArgumentException. Both are caught below, so the message is logged and
                // dropped.
                event.eventType = obj.getInt("eventType");
                if (obj.has("cursorIcon")) {
                    event.cursorIcon = Base64.decode(obj.getString("cursorIcon"), Base64.DEFAULT);
                }
                // The cast keeps only the low 8 bits, so for example 200 becomes -56. A missing
                // value becomes 0.
                event.x_offset = (byte) obj.optInt("x_offset");
                event.y_offset = (byte) obj.optInt("y_offset");
                // A missing or non-numeric scale becomes 0.
                event.xScale = (float) obj.optDouble("xScale", 0);
                event.yScale = (float) obj.optDouble("yScale", 0);
                rtcListener.onGameFeedBack(event);
            } catch (JSONException | IllegalArgumentException e) {
                LogUtil.e("bad feedback: " + text);
            }
        }

        @Override
        public void onFileDataChannelMsg(byte[] data) {
            LogUtil.d("file channel message: " + data.length);
        }

        /**
         * 一次 RTC 统计转成界面的 QosDetailBean：帧率按和上一次统计之间收到、解码的帧数算，丢包率是
         * 丢失的包占收到和丢失的包的百分比，缺的数值为 0。第一次统计到解码出的画面时报首帧尺寸
         */
        @Override
        public void onRtcQos(Map<String, String> qos) {
            if (rtcListener == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // The interval is at least 1 ms, so rate never divides by zero. On the first sample it
            // is huge, but rate then returns 0 anyway.
            long ms = Math.max(1, now - lastQosTime);
            long received = number(qos.get("framesReceived"));
            long decoded = number(qos.get("framesDecoded"));
            long lost = number(qos.get("packetsLost"));
            // Lost plus received packets. For example, 3 lost and 297 received give 300 packets
            // and a rate of 3 × 100 / 300 = "1.0".
            long packets = lost + number(qos.get("packetsReceived"));
            long width = number(qos.get("FrameWidthReceived"));
            long height = number(qos.get("FrameHeightReceived"));
            HashMap<String, String> detail = new HashMap<>();
            detail.put("networkDelay", String.valueOf(number(qos.get("Rtt"))));
            // Locale.US keeps a dot as the decimal separator. With no packets the rate is "0.0".
            detail.put("packetsLostRate", String.format(Locale.US, "%.1f", packets > 0 ? lost * 100f / packets : 0f));
            detail.put("jitterBufferMs", String.valueOf(number(qos.get("JitterBufferMs"))));
            detail.put("frameRateReceived", String.valueOf(rate(received, lastFramesReceived, ms)));
            detail.put("frameRateOutput", String.valueOf(rate(decoded, lastFramesDecoded, ms)));
            detail.put("decodeMs", String.valueOf(number(qos.get("DecodeMs"))));
            detail.put("frameWidth", String.valueOf(width));
            detail.put("frameHeight", String.valueOf(height));
            detail.put("nacksSent", String.valueOf(number(qos.get("nackCount"))));
            detail.put("pliCount", String.valueOf(number(qos.get("pliCount"))));
            // Text values go in as they are and may be null when the stats lack them.
            detail.put("decoder", qos.get("codecImplementationName"));
            detail.put("localAddress", qos.get("LocalAddress"));
            detail.put("localCandidateType", qos.get("LocalCandidateType"));
            detail.put("remoteAddress", qos.get("RemoteAddress"));
            detail.put("remoteCandidateType", qos.get("RemoteCandidateType"));
            // The counters are stored only after both rates are computed, so each sample compares
            // against the previous one.
            lastQosTime = now;
            lastFramesReceived = received;
            lastFramesDecoded = decoded;
            // The first frame is reported once, when a width is known and some frame has been
            // decoded. The angle passed is 0.
            if (!firstFrameRendered && width > 0 && decoded > 0) {
                firstFrameRendered = true;
                rtcListener.onFirstFrameRendered((int) width, (int) height, 0);
            }
            rtcListener.onQosDetailInfo(JsonUtil.parseObject(detail, QosDetailBean.class));
        }

        /**
         * Frames per second since the last sample; a counter that dropped has started again from 0.
         */
        private long rate(long frames, long lastFrames, long ms) {
            // For example, 300 frames then 360 frames 1000 ms apart give 60 fps. Going from 500 to
            // 30 counts all 30 frames, giving 30 fps over 1000 ms.
            return lastQosTime > 0 ? (frames < lastFrames ? frames : frames - lastFrames) * 1000 / ms : 0;
        }

        private long number(String value) {
            try {
                // Values are rounded to the nearest whole number, so "12.6" gives 13. A null or
                // non-numeric value gives 0.
                return Math.round(Double.parseDouble(value));
            } catch (NumberFormatException | NullPointerException e) {
                return 0;
            }
        }

        @Override
        public void onDataChannelState(String state) {
            // Relays the state name from RtRtcClient's data channel observer to the UI.
            if (rtcListener != null) {
                rtcListener.onDataChannelState(state);
            }
        }
    }
}
