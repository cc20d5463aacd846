/*
 * Packs and unpacks message strings in the same two-layer encrypted format as the broadcast
 * utilities, without sending anything. parse stores the sender of the last parsed message in the
 * singleton's state. packMessage falls back to that sender only when the receiver is empty, which
 * never happens through packaging, because packaging always passes "game".
 */
package com.miretix.ipc.broadcast;

import android.text.TextUtils;

import org.json.JSONException;

/**
 * 描述：数据打包解析工具类
 *
 *
 * {@hide}
 */
public class DataUtil {

    /**
     * This holds "android" until the first parse overwrites it with a message's from field.
     */
    private String sender = "android";
    private static DataUtil instance;

    private DataUtil() {

    }

    public static DataUtil getInstance() {
        if (instance == null) {
            synchronized (DataUtil.class) {
                if (instance == null) {
                    instance = new DataUtil();
                }
            }
        }
        return instance;
    }

    public String packaging(String s) throws JSONException {
        return packMessage("game", s);
    }

    public String parse(String s) throws JSONException {
        String dataStr = CipherUtil.decryptData2DES(s);
        MessageBodyBean body = JsonUtil.parseJson(dataStr);
        sender = body.getFrom();
        // The inner content is decrypted. If that fails, the still-encrypted content is returned
        // as it is.
        return CipherUtil.decryptData2DES(body.getContent());
    }

    private String packMessage(String receiver, String data) throws JSONException {
        String s = TextUtils.isEmpty(receiver) ? sender : receiver;

        MessageBodyBean bean = new MessageBodyBean("phone", s, CipherUtil.encryptData2DES(data));
        return CipherUtil.encryptData2DES(bean.toJson());
    }
}
