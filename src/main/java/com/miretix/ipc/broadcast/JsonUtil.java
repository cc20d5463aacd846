/*
 * Converts a message body to and from a JSON object with the same five keys, so toJson output
 * parses back into the same fields.
 */
package com.miretix.ipc.broadcast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageBodyBean与json的转换
 */
class JsonUtil {

    static MessageBodyBean parseJson(String json) throws JSONException {
        // A missing key or a non-numeric timeSend makes getString or getLong throw JSONException
        // to the caller.
        JSONObject object = new JSONObject(json);
        return new MessageBodyBean(object.getString("messageId"), object.getLong("timeSend"),
                object.getString("from"), object.getString("to"), object.getString("content"));
    }

    static String toJson(String messageId, long timeSend, String from, String to, String content) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("messageId", messageId);
        object.put("timeSend", timeSend);
        object.put("from", from);
        object.put("to", to);
        object.put("content", content);
        return object.toString();
    }
}
