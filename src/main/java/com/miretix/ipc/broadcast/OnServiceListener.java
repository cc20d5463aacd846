/*
 * Callback for the service side receiving a message, with status 1 or 0.
 */
package com.miretix.ipc.broadcast;

/**
 * 服务端收到消息的回调，status 1成功 0失败
 */
public interface OnServiceListener {
    void onReceiverMsg2Service(int status, String msg);
}
