/*
 * Stand-in for the MS signalling server whose URL api/device/getMsLimit gives (part of StandInServer), one per
 * WebSocket: it answers what rt2.RtSignalingClient sends. sign_in -> sign_in_ack (status "200" for a user token,
 * "401" without one); ping -> ping_ack; every msg_spread forward -> msg_spread_ack with its data.key, and the remote
 * side's answer: an "rtp-sdp" offer gets an answer, a "<Key>Sign" / "<Key>Verify" request gets "<Key>...Ack" with
 * info.retcode "200" (ApplyVerifySign asks for manual verification: info.mode "1"; a PasswordVerifySign without a
 * password gets retcode "202").
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class MsSignal extends WebSocketListener {

    private final GameHall hall;
    private GameHall.User user;

    MsSignal(GameHall hall) {
        this.hall = hall;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        String type = string(msg, "type");
        if ("sign_in".equals(type)) {
            user = hall.user(string(msg, "user_token"));
            JsonObject data = new JsonObject();
            if (user != null) {
                data.addProperty("user_key", user.key());
            }
            webSocket.send(reply("sign_in_ack", user != null ? "200" : "401", data));
        } else if (user == null) {
            webSocket.send(reply(type + "_ack", "401", new JsonObject()));
        } else if ("ping".equals(type)) {
            webSocket.send(reply("ping_ack", "200", new JsonObject()));
        } else if ("msg_spread".equals(type)) {
            JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
            String key = string(data, "key");
            JsonObject ack = new JsonObject();
            ack.addProperty("key", key);
            webSocket.send(reply("msg_spread_ack", "200", ack));
            String answer = remoteAnswer(key, data);
            if (answer != null) {
                webSocket.send(answer);
            }
        }
    }

    /** The remote device's answer to a forward, as a forward (no status) keyed by its data.key. */
    private String remoteAnswer(String key, JsonObject request) {
        if (key == null || key.equals("SendTurnSign")) {
            return null;
        }
        JsonElement in = request.get("info");
        JsonObject info = new JsonObject();
        String ackKey;
        if (key.equals("rtp-sdp")) {
            if (in == null || !in.isJsonObject() || !"offer".equals(string(in.getAsJsonObject(), "type"))) {
                return null;
            }
            JsonElement offer = in.getAsJsonObject().get("sdp");
            String offerSdp = offer != null && offer.isJsonObject() ? string(offer.getAsJsonObject(), "sdp") : null;
            if (offerSdp == null) {
                return null;
            }
            JsonObject sdp = new JsonObject();
            sdp.addProperty("sdp", offerSdp.replace("a=setup:actpass", "a=setup:active"));
            sdp.addProperty("type", "answer");
            info.add("sdp", sdp);
            info.addProperty("type", "answer");
            ackKey = key;
        } else if (key.endsWith("Sign") || key.endsWith("Verify")) {
            if (in != null && in.isJsonObject()) {
                info = in.getAsJsonObject().deepCopy();
            }
            String retcode = "200";
            if (key.equals("ApplyVerifySign")) {
                info.addProperty("mode", "1");
            } else if (key.equals("PasswordVerifySign") && string(info, "password") == null) {
                retcode = "202";
            }
            info.addProperty("retcode", retcode);
            ackKey = key + "Ack";
        } else {
            return null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("key", ackKey);
        data.addProperty("from_tag", "CLI");
        data.addProperty("con_type", string(request, "con_type"));
        data.addProperty("id", string(request, "to_id"));
        data.add("info", info);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "msg_spread");
        msg.add("data", data);
        return msg.toString();
    }

    private static String reply(String type, String status, JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("status", status);
        msg.add("data", data);
        return msg.toString();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
