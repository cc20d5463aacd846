/*
 * Stand-in for the MS signalling server whose URL api/device/getMsLimit gives (part of StandInServer), one per
 * WebSocket: it answers what rt2.RtSignalingClient sends. sign_in -> sign_in_ack (status "200" for a user token,
 * "401" without one); ping -> ping_ack; every msg_spread forward -> msg_spread_ack with its data.key (status "404"
 * when to_device_id names no device or room of GameHall), and the answer of the device or room it names: an
 * "rtp-sdp" offer gets an answer, a "<Key>Sign" / "<Key>Verify" request gets "<Key>Ack" whose info the device's
 * state gives: ApplyVerifySign its verify mode; ManualVerifySign "200" for a mode-1 device, else "500";
 * PasswordVerifySign "200" for its password, else "202"; AddRoomInfoVerify "200" for a room, else (unknown ids too) "404";
 * GetChangeSettingSign its codec, fps and pixel lists; ChangeSettingSign "200" when the asked values are on them,
 * else "400"; ControlInfoSign its control attributes (type, gp_enable, km_enable); StartRtcSign "200".
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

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
            GameHall.Device device = hall.device(string(msg, "to_device_id"));
            JsonObject ack = new JsonObject();
            ack.addProperty("key", key);
            webSocket.send(reply("msg_spread_ack", device != null ? "200" : "404", ack));
            String answer = device != null || "AddRoomInfoVerify".equals(key) ? remoteAnswer(key, data, device) : null;
            if (answer != null) {
                webSocket.send(answer);
            }
        }
    }

    /** The remote device's answer to a forward, as a forward (no status) keyed by its data.key. */
    private String remoteAnswer(String key, JsonObject request, GameHall.Device device) {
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
        } else {
            JsonObject asked = in != null && in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
            String retcode = "200";
            switch (key) {
                case "ApplyVerifySign":
                    info.addProperty("mode", String.valueOf(device.mode));
                    break;
                case "ManualVerifySign":
                    retcode = device.mode == 1 ? "200" : "500";
                    break;
                case "PasswordVerifySign":
                    retcode = device.password != null && device.password.equals(string(asked, "password")) ? "200" : "202";
                    break;
                case "AddRoomInfoVerify":
                    retcode = device != null && device.room ? "200" : "404";
                    break;
                case "GetChangeSettingSign":
                    info.addProperty("codec", device.codec);
                    info.addProperty("fps", device.fps);
                    info.addProperty("pixel", device.pixel);
                    break;
                case "ChangeSettingSign":
                    retcode = on(device.codec, string(asked, "decode_type")) && on(device.fps, string(asked, "fps"))
                            && on(device.pixel, string(asked, "pixel")) ? "200" : "400";
                    break;
                case "ControlInfoSign":
                    info.addProperty("type", device.controlType);
                    info.addProperty("gp_enable", device.gpEnable);
                    info.addProperty("km_enable", device.kmEnable);
                    break;
                case "StartRtcSign":
                    break;
                default:
                    return null;
            }
            info.addProperty("retcode", retcode);
            ackKey = key + "Ack";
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

    private static boolean on(String list, String value) {
        return Arrays.asList(list.split(",")).contains(value);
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
