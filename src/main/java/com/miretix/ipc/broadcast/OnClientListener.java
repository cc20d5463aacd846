package com.miretix.ipc.broadcast;

/**
 * 客户端收到消息的回调，status 1成功 0失败
 */
public interface OnClientListener {
    void onReceiverMsg2Client(int status, String msg);
}
