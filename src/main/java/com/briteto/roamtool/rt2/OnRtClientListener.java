/*
 * Callbacks from the rt2 engine to the UI, in two groups. One group carries signaling-server
 * replies and errors. The other carries the streaming session: start, timeout and connection
 * status, feedback from the data channel, first frame, QoS statistics and stop. RtWhaleCloud holds
 * one implementation of each and checks for null before every call.
 */
package com.briteto.roamtool.rt2;

import com.briteto.roamtool.bean.QosDetailBean;

/**
 * rt2 引擎对界面的回调：信令(MS)和 RTC 两组
 */
public interface OnRtClientListener {

    /**
     * 信令服务器的消息，由 RtWhaleCloud 从 RtSignalingClient 转来
     */
    interface OnSignalingClientListener {
        void onMsg2H5(String msg);

        void onApplyVerifySignAck(String msg);

        void onManualVerifySignAck(String msg);

        void onPswVerifySuccessAck(String msg);

        void onSendTurnsAck();

        void onAddRoomInfoVerifyAck(String msg);

        void onCloseRoomSign(String msg);

        void onOutRoomSign(String msg);

        void onOtherAck(String msg);

        void OnMsLoginSuccess();

        void onReportError(String msg);

        void onConnectRemoteError(int code, String msg, String remoteId);

        /**
         * RtWhaleCloud passes the signaling client's room id, user key and nickname into these
         * three parameters, in that order.
         */
        void onRoomDestroy(int what, String msg, String transProxy);
    }

    /**
     * 串流会话的回调
     */
    interface OnRtcClientListener {
        void onGameStart();

        void onRtcConnectTimeout();

        void onVideoStreamStatus(int status);

        void onDataChannelMsg(int eventType, byte[] cursorIcon, byte x_offset, byte y_offset, float xScale, float yScale);

        void onGameFeedBack(Rt2FeedBackEvent event);

        void onFirstFrameRendered(int width, int height, int angle);

        void onDataChannelState(String state);

        void onStopGame();

        void onPhysicsMouseChanged(boolean has, int x);

        void onRemoteShutdownService(String reason);

        void onGetSupportSetting(String json);

        void onQosDetailInfo(QosDetailBean qosDetailBean);

        void onControlInfoSignAck(String json);

        void onReportError(String msg);
    }
}
