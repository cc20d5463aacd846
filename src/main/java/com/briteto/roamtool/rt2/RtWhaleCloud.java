package com.briteto.roamtool.rt2;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.ForwardMsg2ParseBean;
import com.briteto.roamtool.bean.ForwardMsgBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * rt2 引擎(远程设备/房间)：持有信令客户端，把转发给被控端的消息组好发出，
 * 并把信令客户端的回调转给界面的 OnRtClientListener
 */
public class RtWhaleCloud {
    private static volatile RtWhaleCloud instance;

    private final RtSignalingClient signalingClient;
    private OnRtClientListener.OnSignalingClientListener signalingListener;
    private OnRtClientListener.OnRtcClientListener rtcListener;

    /**
     * 当前会话：device(远程设备) 或 room(房间)，及其 id
     */
    private String conversationType = "";
    private String conversationId = "";
    private boolean hasPhysicsMouse;

    private RtWhaleCloud() {
        signalingClient = new RtSignalingClient(new SignalingListener());
    }

    public static RtWhaleCloud getInstance() {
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
        conversationType = "device";
        conversationId = RtConstants.sc_id;
        sendForward("ApplyVerifySign", new HashMap<String, String>());
    }

    /**
     * 被控端要求人工校验：把申请反馈中的信息转回去
     */
    public void sendManualVerifySignMsg2Ms(String msg) {
        ForwardMsg2ParseBean bean = JsonUtil.parseJson(msg, ForwardMsg2ParseBean.class);
        HashMap<String, String> info = bean != null && bean.getData() != null ? bean.getData().getInfo() : null;
        sendForward("ManualVerifySign", info != null ? info : new HashMap<String, String>());
    }

    /**
     * 把打洞地址发给被控端(设备或房间)
     */
    public void sendForwardTurnsMsg2Ms(String conType, String conId) {
        conversationType = conType;
        conversationId = conId;
        sendForward("SendTurnSign", RtConstants.turnsInfo);
    }

    public void sendSettingInfoMsg2Ms(boolean isInit, String pixel, String fps, String decodeType) {
        HashMap<String, String> info = new HashMap<>();
        info.put("init", isInit ? "1" : "0");
        info.put("pixel", pixel);
        info.put("fps", fps);
        info.put("decode_type", decodeType);
        sendForward("ChangeSettingSign", info);
    }

    public void sendGetSupportInfo() {
        sendForward("GetChangeSettingSign", new HashMap<String, String>());
    }

    public void startGame() {
        sendForward("StartRtcSign", new HashMap<String, String>());
    }

    public void sendRtcConnectSuccess() {
        sendForward("ControlInfoSign", new HashMap<String, String>());
    }

    /**
     * 串流(RTC 数据通道)不在此版本中：画面和输入不发出
     */
    public void initRtcClient(View videoRenderView, View legacyRenderView) {
        LogUtil.d("initRtcClient: no rtc stream here");
    }

    public void sendAllInsertGamePad() {
        LogUtil.d("sendAllInsertGamePad: no rtc stream here");
    }

    public void sendKeyBoardOrderNew(ArrayList<KeyEvent> keyEvents) {
        LogUtil.d("sendKeyBoardOrderNew: no rtc stream here " + keyEvents.size());
    }

    /**
     * 结束当前会话；游戏界面随之关闭，首页(任务根)保留
     */
    public void stopGame(Activity activity) {
        LogUtil.d("stopGame " + conversationType + " " + conversationId);
        conversationType = "";
        conversationId = "";
        hasPhysicsMouse = false;
        if (rtcListener != null) {
            rtcListener.onStopGame();
        }
        if (activity != null && !activity.isTaskRoot()) {
            activity.finish();
        }
    }

    private void sendForward(String key, Object info) {
        String type = "device".equals(conversationType) ? "device" : "room";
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
            LogUtil.d("onRemoteDescription: no rtc stream here");
        }

        @Override
        public void onRemoteShutdownService(String data) {
            if (rtcListener != null) rtcListener.onRemoteShutdownService(data);
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            LogUtil.d("onRemoteIceCandidate: no rtc stream here");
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

        @Override
        public void onHeartBeatAck() {
        }

        @Override
        public void onSendTurnsAck() {
            if (signalingListener != null) signalingListener.onSendTurnsAck();
        }
    }
}
