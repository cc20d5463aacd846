/*
 * Stand-in for the cloud-game server's side of a session's signalling (the game servers can't be
 * had here). One instance serves the WebSocket of one session, /signal/game/<sc_id>: it admits the
 * engine with the session's token, hands out its TURN server, answers the WebRTC offer from the
 * offer itself and hands its candidate, starts the game once the engine reports the connection,
 * takes hang-up and service-level requests and reports QoS every second. The input reaches it on
 * the data channel of the org.webrtc stand-in, found by the session id in the offer; on the same
 * channel it sends the game's cursor when the game starts. A test reads
 * what arrived through the getters.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class GameServerSide extends WebSocketListener {
    private final int scId;
    private final String sessionToken;
    private final Random random = new Random();
    private WebSocket socket;
    private String mode;
    private boolean joined;
    private boolean started;
    private boolean closed;
    private String stopReason;
    private String offerSessionId;
    private final List<String> engineCandidates = new ArrayList<>();
    private final List<String> hangUps = new ArrayList<>();
    private final List<String> serviceLevels = new ArrayList<>();
    private int width = 1280;
    private int height = 720;
    private int fps = 60;
    private Timer qosTimer;

    /**
     * sessionToken is the token the session was issued with; null admits any non-empty token.
     */
    public GameServerSide(int scId, String sessionToken) {
        this.scId = scId;
        this.sessionToken = sessionToken;
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return;
        }
        String type = string(msg, "type");
        if (!joined && !"join".equals(type)) {
            return;
        }
        switch (type) {
            case "join":
                join(msg);
                break;
            case "offer":
                String offer = string(msg, "sdp");
                offerSessionId = sessionIdOf(offer);
                JsonObject answer = message("answer");
                answer.addProperty("sdp", answer(offer));
                send(answer);
                JsonObject candidate = message("candidate");
                candidate.addProperty("sdpMid", "0");
                candidate.addProperty("sdpMLineIndex", 0);
                candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + webSocket.request().url().port() + " typ host generation 0");
                send(candidate);
                break;
            case "candidate":
                engineCandidates.add(string(msg, "candidate"));
                break;
            case "rtc_connected":
                if (!started && offerSessionId != null) {
                    started = true;
                    JsonObject start = message("game_start");
                    start.addProperty("width", width);
                    start.addProperty("height", height);
                    send(start);
                    sendCursor();
                    startQos();
                }
                break;
            case "hangup":
                JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
                hangUps.add(data.toString());
                JsonObject hangupAck = message("hangup_ack");
                hangupAck.addProperty("status", 200);
                hangupAck.addProperty("msg", "hang up " + string(data, "hang_up_config"));
                send(hangupAck);
                break;
            case "service_level":
                String level = string(msg, "level_config");
                serviceLevels.add(level);
                applyLevel(level);
                JsonObject levelAck = message("service_level_ack");
                levelAck.addProperty("status", 200);
                levelAck.addProperty("msg", width + "x" + height + " " + fps + "fps");
                send(levelAck);
                break;
            case "stop":
                stopReason = string(msg, "reason");
                webSocket.close(1000, "stopped");
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        end();
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        end();
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        end();
    }

    /** Ends the session from the server's side, e.g. when its play time runs out. */
    public synchronized void endSession(String reason) {
        JsonObject stop = message("game_stop");
        stop.addProperty("reason", reason);
        send(stop);
        if (socket != null) {
            socket.close(1000, reason);
        }
        end();
    }

    private void join(JsonObject msg) {
        String token = string(msg, "token");
        int id = msg.has("sc_id") ? msg.get("sc_id").getAsInt() : 0;
        boolean tokenOk = sessionToken == null ? !token.isEmpty() : sessionToken.equals(token);
        JsonObject ack = message("join_ack");
        if (id != scId || !tokenOk) {
            ack.addProperty("status", 401);
            ack.addProperty("msg", "session " + id + " refused");
            send(ack);
            socket.close(1000, "refused");
            return;
        }
        joined = true;
        mode = string(msg, "mode");
        JsonObject turn = new JsonObject();
        turn.addProperty("turn_url", "turn:127.0.0.1:3478?transport=udp");
        turn.addProperty("turn_user", "sc" + scId);
        turn.addProperty("turn_password", Long.toHexString(random.nextLong()));
        JsonArray turns = new JsonArray();
        turns.add(turn);
        ack.addProperty("status", 200);
        ack.addProperty("control_version", "2.0");
        ack.add("turns", turns);
        send(ack);
    }

    /** A level config that names width, height or fps changes the stream the QoS describes. */
    private void applyLevel(String level) {
        try {
            JsonObject config = JsonParser.parseString(level).getAsJsonObject();
            width = config.has("width") ? config.get("width").getAsInt() : width;
            height = config.has("height") ? config.get("height").getAsInt() : height;
            fps = config.has("fps") ? config.get("fps").getAsInt() : fps;
        } catch (RuntimeException ignored) {
        }
    }

    /** The game's mouse cursor, a 16x16 arrow as PNG with its hot spot at the tip. */
    private void sendCursor() {
        PeerConnection peer = PeerConnection.findBySessionId(offerSessionId);
        if (peer == null || peer.getDataChannels().isEmpty()) {
            return;
        }
        BufferedImage arrow = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x <= y * 2 / 3; x++) {
                arrow.setRGB(x, y, x == 0 || x == y * 2 / 3 || y == 15 ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(arrow, "png", png);
        } catch (IOException e) {
            return;
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("eventID", 6);
        cursor.addProperty("cursorIcon", Base64.getEncoder().encodeToString(png.toByteArray()));
        cursor.addProperty("x_offset", 0);
        cursor.addProperty("y_offset", 0);
        peer.getDataChannels().get(0).deliver(cursor.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    private void startQos() {
        qosTimer = new Timer("qos-" + scId, true);
        qosTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (GameServerSide.this) {
                    if (closed) {
                        return;
                    }
                    JsonObject data = new JsonObject();
                    data.addProperty("FrameWidthReceived", String.valueOf(width));
                    data.addProperty("FrameHeightReceived", String.valueOf(height));
                    data.addProperty("FrameRateOutput", String.valueOf(fps));
                    data.addProperty("percent", "0.0%");
                    data.addProperty("InputReceived", String.valueOf(inputs().size()));
                    JsonObject qos = message("qos");
                    qos.add("data", data);
                    send(qos);
                }
            }
        }, 0, 1000);
    }

    private void end() {
        closed = true;
        if (qosTimer != null) {
            qosTimer.cancel();
            qosTimer = null;
        }
    }

    private static JsonObject message(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        return msg;
    }

    private static String string(JsonObject obj, String name) {
        return obj.has(name) && obj.get(name).isJsonPrimitive() ? obj.get(name).getAsString() : "";
    }

    private void send(JsonObject msg) {
        if (socket != null && !closed) {
            socket.send(msg.toString());
        }
    }

    /** The answer mirrors each section of the offer, sending what the engine asked to receive. */
    private String answer(String offer) {
        StringBuilder sdp = new StringBuilder();
        String ufrag = Long.toHexString(random.nextLong()).substring(0, 4);
        String pwd = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("o=")) {
                line = "o=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1";
            } else if (line.startsWith("a=ice-ufrag:")) {
                line = "a=ice-ufrag:" + ufrag;
            } else if (line.startsWith("a=ice-pwd:")) {
                line = "a=ice-pwd:" + pwd;
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            }
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    private static String sessionIdOf(String sdp) {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("o=")) {
                String[] parts = line.split(" ");
                return parts.length > 1 ? parts[1] : null;
            }
        }
        return null;
    }

    /** The binary packets the engine sent on its data channels, oldest first. */
    public synchronized List<byte[]> inputs() {
        List<byte[]> inputs = new ArrayList<>();
        PeerConnection peer = PeerConnection.findBySessionId(offerSessionId);
        if (peer == null) {
            return inputs;
        }
        for (DataChannel channel : peer.getDataChannels()) {
            for (DataChannel.Buffer buffer : channel.getSentBuffers()) {
                if (buffer.binary) {
                    ByteBuffer data = buffer.data.duplicate();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    inputs.add(bytes);
                }
            }
        }
        return inputs;
    }

    public synchronized String getMode() {
        return mode;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized String getStopReason() {
        return stopReason;
    }

    public synchronized List<String> getEngineCandidates() {
        return new ArrayList<>(engineCandidates);
    }

    public synchronized List<String> getHangUps() {
        return new ArrayList<>(hangUps);
    }

    public synchronized List<String> getServiceLevels() {
        return new ArrayList<>(serviceLevels);
    }
}
