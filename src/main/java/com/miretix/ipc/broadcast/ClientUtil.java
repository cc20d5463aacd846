/*
 * Client side of a broadcast channel: it registers one receiver for incoming messages and sends
 * outgoing messages as broadcasts that require a permission. Each message has two layers. The
 * content is DES-encrypted and wrapped in a MessageBodyBean, and that bean's JSON is encrypted
 * again. On receipt both layers are undone in reverse order. with() must be called first, because
 * it stores the static context used by every later call.
 */
package com.miretix.ipc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONException;

/**
 * 描述：客户端收发消息工具类
 *
 *
 * {@hide}
 */
public class ClientUtil {

    private static Context context;
    private static ClientUtil instance;
    private BroadcastReceiver receiver;

    private ClientUtil() {
    }

    /**
     * Every call overwrites the static context, so the latest caller's application context is the
     * one used. The instance is created only once.
     */
    public static ClientUtil with(android.content.Context context) {
        // The application's context, so a receiver is unregistered through the context it was
        // registered with, whichever context a later call brings.
        ClientUtil.context = context.getApplicationContext();
        if (instance == null) {
            synchronized (ClientUtil.class) {
                if (instance == null) {
                    instance = new ClientUtil();
                }
            }
        }
        return instance;
    }

    public ClientUtil registerClientMsgReceiver(OnClientListener listener) {
        return addClientReceiver("game", listener);
    }

    public void sendMsg2Server(String msg) {
        sendMessage("game", msg);
    }

    public void unregisterClientMsgReceiver() {
        context.unregisterReceiver(receiver);
    }

    /**
     * This overwrites the receiver field, so unregisterClientMsgReceiver can reach only the
     * receiver from the latest call.
     */
    private ClientUtil addClientReceiver(String actionName, OnClientListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.format("", actionName));
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String msg = intent.getStringExtra("msg");
                // The outer layer is opened first. If decryption fails, the raw extra is passed to
                // the JSON parser as it is.
                String preStr = CipherUtil.decryptData2DES(msg);
                try {
                    MessageBodyBean bean = JsonUtil.parseJson(preStr);
                    // The inner layer is opened next, because the content was encrypted separately
                    // before the bean was serialized.
                    String str = CipherUtil.decryptData2DES(bean.getContent());
                    // Status 1 carries the plaintext content, and status 0 below reports that the
                    // outer payload was not valid JSON.
                    listener.onReceiverMsg2Client(1, str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onReceiverMsg2Client(0, "JSONException");
                }
            }
        };
        // Only senders holding the client permission reach this receiver. A null handler makes
        // onReceive run on the main thread.
        context.registerReceiver(receiver, filter, "com.briteto.permission.CLIENT", null);
        return instance;
    }

    private void sendMessage(String from, String msg) {
        Intent intent = new Intent("");
        // The sender is the action name and the receiver is "server". The content is encrypted
        // before it is wrapped.
        MessageBodyBean body = new MessageBodyBean(from, "server", CipherUtil.encryptData2DES(msg));
        try {
            String msgStr = CipherUtil.encryptData2DES(body.toJson());
            // If toJson throws, the intent is still broadcast, but without the "msg" extra.
            intent.putExtra("msg", msgStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Receivers must hold the server permission to get this broadcast.
        context.sendBroadcast(intent, "com.briteto.permission.SERVER");
    }

}
