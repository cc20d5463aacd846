/*
 * Runs one cloud-game session at a time behind a single engine instance. startSession ends any
 * previous Session before building a new one. The Session parses the ticket, connects the
 * signalling socket and sends join; on join_ack it builds the RtcClient, whose offer, answer and
 * ICE candidates travel over the same socket. game_start marks the session begun and starts stats
 * polling, and the input methods find an RtcClient to send on only from then until end. The
 * session ends through stopGame, a game_stop message or its first failure, and only a failure
 * reports onError.
 */
package com.briteto.jyengine;

import android.app.Application;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.briteto.jyengine.bs.httpEntity.TurnEntity;
import com.briteto.jyengine.input.InputBase;
import com.briteto.jyengine.input.tController;
import com.briteto.jyengine.ms.OkWebSocketChannel;
import com.briteto.jyengine.rtc.RtcClient;
import com.briteto.jyengine.rtc.RtcEvents;
import com.briteto.roamtool.input.controller.ControllerManager;
import com.miretix.util.LogUtil;
import com.miretix.util.TimerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The cloud-game engine. sdkLoading checks the SDK token in with the API domain. start,
 * takePlayGame and reconPlayGame take the decrypted game ticket, open the session's signalling
 * WebSocket at its signal_url and run the WebRTC session through RtcClient; input goes out on
 * RtcClient's data channel. Signalling messages are JSON objects with a "type".
 */
public class WhaleCloud {
    public static final String TAG = "WhaleCloud";

    /**
     * ERROR_SESSION is the code of every onError a session reports. The EVENT_ codes go to
     * onEvent, and each ack picks its SUCC or FAIL code by whether the reply's status is 200.
     */
    public static final int ERROR_SESSION = 44000;
    public static final int EVENT_SIGNAL_CONNECTED = 52000;
    public static final int EVENT_VIDEO_SIZE = 53100;
    public static final int EVENT_RTC_CONNECTED = 54000;
    public static final int EVENT_HANGUP_SUCC = 54101;
    public static final int EVENT_HANGUP_FAIL = 44101;
    public static final int EVENT_SERVICE_LEVEL_SUCC = 54102;
    public static final int EVENT_SERVICE_LEVEL_FAIL = 44102;
    /** The game's gamepad slots (pad index 0 to 3). */
    public static final int PAD_SLOTS = 4;

    private static volatile WhaleCloud instance;

    public interface OnSdkListener {
        void onSdkFail(int code, String msg);

        void onSdkSucc();
    }

    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Volatile so the input methods and stopGame can read it without the lock startSession holds
     * while replacing it; they copy it to a local once, so a concurrent start can't swap it
     * halfway through.
     */
    private volatile Session session;
    /**
     * Set by setGameRect and read by toGame; while a width or height is zero, mouse positions pass
     * through unmapped.
     */
    private int rectLeft, rectTop, rectWidth, rectHeight;
    private SurfaceView legacyView;

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock mean
     * only one engine is built and other threads see it fully constructed.
     */
    public static WhaleCloud getInstance() {
        if (instance == null) {
            synchronized (WhaleCloud.class) {
                if (instance == null) {
                    instance = new WhaleCloud();
                }
            }
        }
        return instance;
    }

    public void isShowLog(boolean show) {
        JyConfig.getInstance().RtcDebug = show;
    }

    /**
     * Posts the token to apiDomain + "jyapi/checkToken"; a reply with status 200 loads the SDK.
     */
    public void sdkLoading(Application application, String signKey, String apiDomain, String token, String sn, OnSdkListener listener) {
        // Only the first application passed is kept.
        if (JyConfig.getInstance().mApplication == null) {
            JyConfig.getInstance().mApplication = application;
        }
        // HttpUrl.parse returns null for anything that is not an http or https URL, so such a
        // domain fails at once with code -1 and no request is made.
        HttpUrl domain = apiDomain == null ? null : HttpUrl.parse(apiDomain);
        if (domain == null) {
            listener.onSdkFail(-1, "bad api domain: " + apiDomain);
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("token", token == null ? "" : token)
                .add("sn", sn == null ? "" : sn)
                .add("sign_key", signKey == null ? "" : signKey)
                .add("model", JyConfig.getInstance().model)
                .build();
        // resolve follows URL resolution rules, so a domain whose path lacks a trailing slash
        // loses its last segment: …/v1 resolves to /jyapi/checkToken at the root, while …/v1/
        // gives /v1/jyapi/checkToken.
        Request request = new Request.Builder().url(domain.resolve("jyapi/checkToken")).post(body).build();
        // enqueue returns at once, and the listener is then called on an OkHttp thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onSdkFail(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Failure codes are -1 for a network error, the HTTP code for a non-2xx reply, the
                // reply's own status when it is not 200 (0 if the field is missing, as optInt
                // defaults), and -2 when the body is not a JSON object.
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    listener.onSdkFail(response.code(), response.message());
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(text);
                    int status = reply.optInt("status");
                    if (status == 200) {
                        listener.onSdkSucc();
                    } else {
                        listener.onSdkFail(status, reply.optString("msg"));
                    }
                } catch (JSONException e) {
                    listener.onSdkFail(-2, "bad reply: " + text);
                }
            }
        });
    }

    /**
     * The three entry points differ only in the mode string that the join message carries to the
     * game server.
     */
    public void start(String gameString, JyGameStatusListener listener) {
        startSession(gameString, listener, "normal");
    }

    public void takePlayGame(String gameString, JyGameStatusListener listener) {
        startSession(gameString, listener, "takeover");
    }

    public void reconPlayGame(String gameString, JyGameStatusListener listener) {
        startSession(gameString, listener, "reconnect");
    }

    /**
     * Synchronized so that two starts can't interleave. Ending the old session first sets its
     * ended flag, so later close or error callbacks from its socket report no onError to the old
     * listener.
     */
    private synchronized void startSession(String gameString, JyGameStatusListener listener, String mode) {
        if (session != null) {
            session.end();
        }
        session = new Session(listener, mode);
        session.begin(gameString);
    }

    /**
     * Tells the game server, closes the session and reports onGameStop.
     */
    public void stopGame(String reason) {
        Session s = session;
        if (s == null) {
            return;
        }
        // The message is sent before end because send drops everything once the session has ended.
        // A null reason leaves the key out, since JSONObject.put with a null value removes it.
        JSONObject msg = message("stop");
        put(msg, "reason", reason);
        s.send(msg);
        s.end();
        s.reportStop();
    }

    /**
     * json is the hang-up reply of the API (with hang_up_config); the game server keeps the
     * machine for that time.
     */
    public void requestHangup(String json) {
        // The reply's text is nested as an object under data rather than as a string. Text that
        // isn't a JSON object is logged and nothing is sent.
        Session s = session;
        if (s == null) {
            return;
        }
        try {
            JSONObject msg = message("hangup");
            msg.put("data", new JSONObject(json));
            s.send(msg);
        } catch (JSONException e) {
            LogUtil.e("requestHangup bad json: " + json);
        }
    }

    public void setServiceLevel(String levelConfig) {
        Session s = session;
        if (s == null) {
            return;
        }
        JSONObject msg = message("service_level");
        put(msg, "level_config", levelConfig);
        s.send(msg);
    }

    /**
     * The view area the game picture fills; mouse positions are mapped from it to game pixels.
     */
    public void setGameRect(int left, int top, int width, int height) {
        // For example, left 100, width 800 and a video 1280 pixels wide map a mouse x of 500 to
        // game x 640.
        rectLeft = left;
        rectTop = top;
        rectWidth = width;
        rectHeight = height;
    }

    public boolean isLegcyView() {
        return JyConfig.getInstance().isRenderLegacy();
    }

    /**
     * A view registered here is attached only when onAddStream runs, so it must be set before the
     * session's video track arrives; the legacy call clears the renderer, so no sink gets
     * attached.
     */
    public void initVideoView(JySurfaceView view) {
        legacyView = null;
        JyConfig.getInstance().mRemoteRenderer = view;
    }

    public void initVideoViewLegacy(SurfaceView view) {
        legacyView = view;
        JyConfig.getInstance().mRemoteRenderer = null;
    }

    /**
     * One entry per pad slot of the game: the game controllers connected now, then device id -1 for
     * the slots no local pad fills; a controller's index here is its pad index in the game.
     */
    public tController[] getHandleList() {
        // Entries follow InputDevice.getDeviceIds order. Placeholders are added only up to
        // PAD_SLOTS, so one controller with id 7 gives [7, -1, -1, -1], while five controllers
        // give five entries.
        List<tController> handles = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (ControllerManager.isController(device)) {
                handles.add(new tController(id, device.getName()));
            }
        }
        while (handles.size() < PAD_SLOTS) {
            handles.add(new tController(-1, ""));
        }
        return handles.toArray(new tController[0]);
    }

    /**
     * The list is rebuilt from the input devices on every call. A negative or unlisted device id
     * falls back to pad 0, and the deviceId >= 0 test keeps -1 from matching a placeholder.
     */
    private int padIndex(int deviceId) {
        tController[] handles = getHandleList();
        for (int i = 0; i < handles.length; i++) {
            if (deviceId >= 0 && handles[i].getDevicedId() == deviceId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sends the key to the game, as a gamepad button when it comes from a controller. Returns
     * false while no game runs.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event, boolean down) {
        // Null until game_start and again after end, so keys then return false and stay with the
        // caller.
        RtcClient rtc = activeRtc();
        if (rtc == null) {
            return false;
        }
        // A key counts as gamepad input if its code is a gamepad button or its device is a
        // controller; with no event, it goes to pad 0.
        if (KeyEvent.isGamepadButton(keyCode) || (event != null && ControllerManager.isController(event.getDevice()))) {
            int index = event == null ? 0 : padIndex(event.getDeviceId());
            return rtc.sendDataChannel(InputBase.gamepadButtonPacket(index, keyCode, down), 0);
        }
        // Other keys go out as a one-entry keyboard packet of keyCode with 1 for down or 0 for up,
        // using mode 0 like mouse buttons.
        List<int[]> keys = new ArrayList<>();
        keys.add(new int[]{keyCode, down ? 1 : 0});
        return rtc.sendDataChannel(InputBase.keyboardPacket(keys), 0);
    }

    /**
     * Mouse, pen and controller sticks. Moves go out once; buttons and wheel are resent by
     * RtcClient until delivered.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        RtcClient rtc = activeRtc();
        if (rtc == null) {
            return false;
        }
        int action = ev.getActionMasked();
        // On stick moves, X/Y and Z/RZ are the two sticks, each trigger takes the larger of its
        // two axes because pads report it on either one, and the hat axes carry the d-pad.
        // Joystick actions other than moves fall through to the mouse checks.
        if ((ev.isFromSource(InputDevice.SOURCE_JOYSTICK) || ev.isFromSource(InputDevice.SOURCE_GAMEPAD))
                && action == MotionEvent.ACTION_MOVE) {
            byte[] packet = InputBase.gamepadAxisPacket(padIndex(ev.getDeviceId()),
                    ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y),
                    ev.getAxisValue(MotionEvent.AXIS_Z), ev.getAxisValue(MotionEvent.AXIS_RZ),
                    Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE)),
                    Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS)),
                    ev.getAxisValue(MotionEvent.AXIS_HAT_X), ev.getAxisValue(MotionEvent.AXIS_HAT_Y));
            return rtc.sendDataChannel(packet, 1);
        }
        // Only the first pointer's tool is checked; finger touches and anything else not from a
        // mouse or stylus return false without sending.
        int tool = ev.getToolType(0);
        boolean pen = tool == MotionEvent.TOOL_TYPE_STYLUS;
        if (!pen && tool != MotionEvent.TOOL_TYPE_MOUSE && !ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
            return false;
        }
        int buttons;
        // A stylus has no button state, so down or move counts as the primary button held and any
        // other action as none; a mouse keeps the low eight bits of its button state.
        if (pen) {
            buttons = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) ? MotionEvent.BUTTON_PRIMARY : 0;
        } else {
            buttons = ev.getButtonState() & 0xff;
        }
        int x = toGame(ev.getX(), rectLeft, rectWidth, session.videoWidth);
        int y = toGame(ev.getY(), rectTop, rectHeight, session.videoHeight);
        // Wheel values are rounded (0.4 gives 0, -1.0 gives -1) and sent as a move with mode 0.
        // Presses and releases go as button packets, and any other action, such as a hover move,
        // goes as a move with mode 1.
        switch (action) {
            case MotionEvent.ACTION_SCROLL:
                return rtc.sendDataChannel(InputBase.mousePacket(InputBase.INPUT_TYPE_MOVE, x, y, buttons,
                        Math.round(ev.getAxisValue(MotionEvent.AXIS_HSCROLL)),
                        Math.round(ev.getAxisValue(MotionEvent.AXIS_VSCROLL)), pen), 0);
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                return rtc.sendDataChannel(InputBase.mousePacket(InputBase.INPUT_TYPE_BUTTON, x, y, buttons, 0, 0, pen), 0);
            default:
                return rtc.sendDataChannel(InputBase.mousePacket(InputBase.INPUT_TYPE_MOVE, x, y, buttons, 0, 0, pen), 1);
        }
    }

    /**
     * Scales a view coordinate from the game rect into video pixels and clamps it. With rect start
     * 100, size 800 and video 1280, 500 gives 640, 50 clamps to 0 and 950 (1360) clamps to 1279.
     * Without a rect size, the position passes through rounded and unclamped.
     */
    private static int toGame(float pos, int rectStart, int rectSize, int videoSize) {
        if (rectSize <= 0) {
            return Math.round(pos);
        }
        int value = Math.round((pos - rectStart) * videoSize / rectSize);
        return Math.max(0, Math.min(videoSize - 1, value));
    }

    /**
     * The whole state of the virtual keyboard: every key in the list, held or just released.
     */
    public void sendKeyBoardStatus(ArrayList<KeyEvent> keyEvents) {
        // All the keys go out in one packet, ACTION_DOWN as 1 and any other action as 0; an empty
        // list still sends a packet, and the send result is ignored.
        RtcClient rtc = activeRtc();
        if (rtc == null) {
            return;
        }
        List<int[]> keys = new ArrayList<>();
        for (KeyEvent event : keyEvents) {
            keys.add(new int[]{event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0});
        }
        rtc.sendDataChannel(InputBase.keyboardPacket(keys), 0);
    }

    private RtcClient activeRtc() {
        Session s = session;
        // A session counts as active only after game_start has set begun and before end.
        if (s == null || !s.begun || s.ended) {
            return null;
        }
        return s.rtcClient;
    }

    private static JSONObject message(String type) {
        JSONObject msg = new JSONObject();
        put(msg, "type", type);
        return msg;
    }

    /**
     * JSONObject.put throws only for a null name or a non-finite number; such a value is logged
     * and skipped, so the rest of the message still goes out.
     */
    private static void put(JSONObject obj, String name, Object value) {
        try {
            obj.put(name, value);
        } catch (JSONException e) {
            LogUtil.e("json put " + name + ": " + e.getMessage());
        }
    }

    /**
     * One game session: its signalling socket, its RtcClient and the listener of the caller.
     */
    private class Session implements OkWebSocketChannel.WebSocketEvent, RtcEvents {
        final JyGameStatusListener listener;
        final String mode;
        /**
         * Filled by qos messages on the signalling side and copied in onRtcQos, so it is a
         * concurrent map.
         */
        final Map<String, String> serverQos = new ConcurrentHashMap<>();
        OkWebSocketChannel ws;
        RtcClient rtcClient;
        TimerUtil qosTimer;
        int scId;
        String token;
        String gameKey;
        int videoWidth = 1280;
        int videoHeight = 720;
        /**
         * Volatile because the input methods read these flags through activeRtc from other
         * threads.
         */
        volatile boolean begun;
        volatile boolean ended;
        boolean stopReported;

        Session(JyGameStatusListener listener, String mode) {
            this.listener = listener;
            this.mode = mode;
        }

        /**
         * sc_id, token and signal_url are required and game_key is optional. A missing field or a
         * null gameString marks the session ended and reports onError without onGameStarting, so
         * the session never becomes active.
         */
        void begin(String gameString) {
            String signalUrl;
            try {
                JSONObject ticket = new JSONObject(gameString);
                scId = ticket.getInt("sc_id");
                token = ticket.getString("token");
                gameKey = ticket.optString("game_key");
                signalUrl = ticket.getString("signal_url");
            } catch (JSONException | NullPointerException e) {
                ended = true;
                listener.onError(ERROR_SESSION, "game ticket: " + e.getMessage());
                return;
            }
            JyConfig.getInstance().sc_id = scId;
            JyConfig.getInstance().mEglBase = EglBase.create();
            // onGameStarting fires before the socket connects, so an onError can still follow it.
            listener.onGameStarting();
            ws = new OkWebSocketChannel(this);
            ws.connect(signalUrl);
        }

        /**
         * Messages are dropped without notice before the socket exists and after end.
         */
        void send(JSONObject msg) {
            if (ws != null && !ended) {
                ws.async_send(msg.toString());
            }
        }

        /**
         * Runs once under the lock. ended is set first so that fail, send and the stats timer,
         * reached from callbacks while things close, find it set and do nothing.
         */
        synchronized void end() {
            if (ended) {
                return;
            }
            ended = true;
            if (qosTimer != null) {
                qosTimer.stop();
            }
            if (rtcClient != null) {
                rtcClient.removeCallback();
                rtcClient.close();
            }
            if (ws != null) {
                ws.disconnect(false);
            }
        }

        synchronized void reportStop() {
            if (!stopReported) {
                stopReported = true;
                listener.onGameStop();
            }
        }

        /**
         * Only a session's first failure reaches onError, and it also ends the session; a session
         * already ended by stop or replacement reports no error.
         */
        void fail(int code, String msg) {
            if (ended) {
                return;
            }
            end();
            listener.onError(code, msg);
        }

        @Override
        public void onWebsocketOpen() {
            listener.onEvent(EVENT_SIGNAL_CONNECTED, "signal connected");
            // join carries the ticket's sc_id, token and game_key plus the start mode; the server
            // answers with join_ack.
            JSONObject join = message("join");
            put(join, "sc_id", scId);
            put(join, "token", token);
            put(join, "game_key", gameKey);
            put(join, "mode", mode);
            send(join);
        }

        @Override
        public void onWebsocketMessage(String message) {
            try {
                JSONObject msg = new JSONObject(message);
                String type = msg.getString("type");
                switch (type) {
                    case "join_ack":
                        // Any status other than 200 fails the session. control_version keeps its
                        // value when the reply omits it, and the TURN list replaces config.turns
                        // wholesale before the RtcClient is built. Each entry needs turn_url,
                        // while user and password default to empty.
                        if (msg.optInt("status") != 200) {
                            fail(ERROR_SESSION, msg.optString("msg"));
                            return;
                        }
                        JyConfig config = JyConfig.getInstance();
                        config.control_version = msg.optString("control_version", config.control_version);
                        List<TurnEntity> turns = new ArrayList<>();
                        JSONArray list = msg.optJSONArray("turns");
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject turn = list.getJSONObject(i);
                            turns.add(new TurnEntity(turn.getString("turn_url"), turn.optString("turn_user"), turn.optString("turn_password")));
                        }
                        config.turns = turns;
                        // Checking ended under the same lock as end means that either end ran
                        // first and no RtcClient is built, or end runs later and finds rtcClient
                        // to close.
                        synchronized (this) {
                            if (ended) {
                                return;
                            }
                            rtcClient = new RtcClient(this, listener);
                        }
                        if (rtcClient.getPeerConnection() == null) {
                            fail(ERROR_SESSION, "no peer connection");
                            return;
                        }
                        // The offer comes back through onLocalDescription and is sent as an offer
                        // message; the server's answer and candidates are ignored until rtcClient
                        // exists.
                        rtcClient.createOffer();
                        break;
                    case "answer":
                        if (rtcClient != null) {
                            rtcClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")));
                        }
                        break;
                    case "candidate":
                        if (rtcClient != null) {
                            rtcClient.addRemoteIceCandidate(new IceCandidate(msg.optString("sdpMid"), msg.optInt("sdpMLineIndex"), msg.getString("candidate")));
                        }
                        break;
                    case "game_start":
                        // Width and height keep their previous values if missing. begun is set
                        // before onGameBegin, so input sent from inside that callback already goes
                        // through.
                        videoWidth = msg.optInt("width", videoWidth);
                        videoHeight = msg.optInt("height", videoHeight);
                        JSONObject size = new JSONObject();
                        size.put("width", videoWidth);
                        size.put("height", videoHeight);
                        listener.onEvent(EVENT_VIDEO_SIZE, size.toString());
                        begun = true;
                        listener.onGameBegin();
                        qosTimer = new TimerUtil() {
                            @Override
                            public void runnable() {
                                RtcClient rtc = rtcClient;
                                if (rtc != null && !ended) {
                                    rtc.getStats();
                                }
                            }
                        };
                        qosTimer.start(1000, 1000);
                        break;
                    case "qos":
                        // Each field is stored as text, and a later qos message overwrites earlier
                        // values of the same key.
                        JSONObject data = msg.getJSONObject("data");
                        JSONArray names = data.names();
                        for (int i = 0; names != null && i < names.length(); i++) {
                            serverQos.put(names.getString(i), data.getString(names.getString(i)));
                        }
                        break;
                    case "hangup_ack":
                        listener.onEvent(msg.optInt("status") == 200 ? EVENT_HANGUP_SUCC : EVENT_HANGUP_FAIL, msg.optString("msg"));
                        break;
                    case "service_level_ack":
                        listener.onEvent(msg.optInt("status") == 200 ? EVENT_SERVICE_LEVEL_SUCC : EVENT_SERVICE_LEVEL_FAIL, msg.optString("msg"));
                        break;
                    case "forward_msg":
                        listener.onForwardMsgFromGs(msg.optString("msg"));
                        break;
                    // A server stop reports onGameStop rather than onError, because end sets ended
                    // before any close callback can reach fail.
                    case "game_stop":
                        end();
                        reportStop();
                        break;
                    // Unknown types are only logged; a message without a type, or missing a
                    // required field, is logged and dropped.
                    default:
                        LogUtil.d("signal message: " + message);
                        break;
                }
            } catch (JSONException e) {
                LogUtil.e("bad signal message: " + message);
            }
        }

        @Override
        public void onWebSocketClose() {
            // After end, fail finds ended set and reports nothing.
            fail(ERROR_SESSION, "signal closed");
        }

        @Override
        public void onWebSocketError(String description) {
            fail(ERROR_SESSION, description);
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            JSONObject offer = message("offer");
            put(offer, "sdp", sdp.description);
            send(offer);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // CONNECTED is reported and passed on to the server, and FAILED ends the session;
            // other states, including DISCONNECTED, are ignored.
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onEvent(EVENT_RTC_CONNECTED, "rtc connected");
                send(message("rtc_connected"));
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                fail(ERROR_SESSION, "ice " + state);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            JSONObject msg = message("candidate");
            put(msg, "candidate", candidate.sdp);
            put(msg, "sdpMid", candidate.sdpMid);
            put(msg, "sdpMLineIndex", candidate.sdpMLineIndex);
            send(msg);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            LogUtil.d("onIceCandidatesRemoved: " + candidates.length);
        }

        @Override
        public void onAddStream(VideoTrack videoTrack) {
            // Frames reach a JySurfaceView only if it was registered before this call and the
            // render type is not legacy.
            if (!JyConfig.getInstance().isRenderLegacy() && JyConfig.getInstance().mRemoteRenderer != null) {
                videoTrack.addSink(JyConfig.getInstance().mRemoteRenderer);
            }
        }

        /**
         * The game's feedback is a JSON text: eventID with cursorIcon (Base64), x_offset,
         * y_offset; gamepadEvent; or url.
         */
        @Override
        public void onDataChannelMsg(byte[] data) {
            // Payloads not starting with a brace are dropped. A missing eventID, or bad Base64 in
            // cursorIcon, which throws IllegalArgumentException, drops the whole event. url stays
            // null when absent.
            String text = new String(data, StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{")) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(text);
                JyFeedBackEvent event = new JyFeedBackEvent();
                event.eventID = obj.getInt("eventID");
                if (obj.has("cursorIcon")) {
                    event.cursorIcon = Base64.decode(obj.getString("cursorIcon"), Base64.DEFAULT);
                }
                event.x_offset = (float) obj.optDouble("x_offset", 0);
                event.y_offset = (float) obj.optDouble("y_offset", 0);
                event.url = obj.optString("url", null);
                JSONObject pad = obj.optJSONObject("gamepadEvent");
                if (pad != null) {
                    event.gamepadEvent = new JyFeedBackEvent.GamepadEvent();
                    event.gamepadEvent.index = pad.optInt("index");
                    event.gamepadEvent.startDelay = pad.optInt("startDelay");
                    event.gamepadEvent.duration = pad.optInt("duration");
                    event.gamepadEvent.wLeftMotor = pad.optInt("wLeftMotor");
                    event.gamepadEvent.wRightMotor = pad.optInt("wRightMotor");
                }
                listener.onGameFeedBack(event);
            } catch (JSONException | IllegalArgumentException e) {
                LogUtil.e("bad feedback: " + text);
            }
        }

        @Override
        public void onFileDataChannelMsg(byte[] data) {
            LogUtil.d("file channel message: " + data.length);
        }

        @Override
        public void onRtcQos(Map<String, String> qos) {
            // Server values are copied first and the client stats laid over them, so on a shared
            // key the client's value wins. Each call hands the listener a new map.
            Map<String, String> all = new HashMap<>(serverQos);
            all.putAll(qos);
            listener.onGameQos(all);
        }
    }
}
