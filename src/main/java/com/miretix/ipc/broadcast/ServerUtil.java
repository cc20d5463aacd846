/*
 * Server side of the broadcast channel: it receives client broadcasts and relays messages to
 * clients. Incoming messages go to the listener still in their encrypted outer form.
 * sendMsg2Client takes an already packed message and opens only its outer layer. It then sets the
 * sender, picks the target action from the receiver field and encrypts the bean again, leaving the
 * inner content untouched. with() must be called first to store the context.
 */
package com.miretix.ipc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import org.json.JSONException;

/**
 * 描述：服务端收发消息工具类
 *
 *
 * {@hide}
 */
public class ServerUtil {

    private static Context context;
    private static ServerUtil instance;
    private BroadcastReceiver receiver;

    private ServerUtil() {
    }

    /**
     * Every call overwrites the static context with the caller's application context. The instance
     * is created only once.
     */
    public static ServerUtil with(android.content.Context context) {
        // The application's context, so a receiver is unregistered through the context it was
        // registered with, whichever context a later call brings.
        ServerUtil.context = context.getApplicationContext();
        if (instance == null) {
            synchronized (ServerUtil.class) {
                if (instance == null) {
                    instance = new ServerUtil();
                }
            }
        }
        return instance;
    }

    public ServerUtil registerServerMsgReceiver(OnServiceListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("");
        // This overwrites the receiver field, so unregisterServerMsgReceiver reaches only the
        // latest receiver.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String msg = intent.getStringExtra("msg");
                if (msg!=null){
                    // Status 1 passes the message still encrypted, and status 0 reports an intent
                    // without the "msg" extra.
                    listener.onReceiverMsg2Service(1, msg);
                }else{
                    listener.onReceiverMsg2Service(0, "msg is null");
                }

            }
        };
        // Only senders holding the server permission reach this receiver.
        context.registerReceiver(receiver, filter, "com.briteto.permission.SERVER", null);
        return instance;
    }

    public void sendMsg2Client(String msg) {
        // Null or empty messages are dropped without any callback.
        if(TextUtils.isEmpty(msg)) {
            return;
        }
        // If decryption fails, the string is parsed as it is.
        String preStr = CipherUtil.decryptData2DES(msg);
        //发送广播
        try {
            MessageBodyBean bean = JsonUtil.parseJson(preStr);
            // The sender is replaced with "server" whatever the original was.
            bean.setFrom("server");

            // The action comes from the receiver field. For example, a message from
            // DataUtil.packaging has "game" there, and the same format string gives the action
            // that ClientUtil registers for "game".
            String action = String.format("", bean.getTo());
            Intent intent = new Intent(action);
            intent.putExtra("msg", CipherUtil.encryptData2DES(bean.toJson()));

            // Only clients holding the client permission receive the broadcast.
            context.sendBroadcast(intent, "com.briteto.permission.CLIENT");
        } catch (JSONException e) {
            // If parsing fails, nothing is sent.
            e.printStackTrace();
        }
    }

    public void unregisterServerMsgReceiver() {
        context.unregisterReceiver(receiver);
    }

}
