/*
 * End-to-end Robolectric tests of the engine against a local MockWebServer. Each game test
 * upgrades one connection to a WebSocket handled by GameServerSide, which records what the engine
 * sends, including input packets, candidates, hang-ups and the stop reason. The listener writes
 * each status callback as text into a thread-safe log, and the tests poll that log with await. The
 * tests cover starting a session, a refused token, keyboard, mouse, touchpad and held-key input,
 * stopping, hang-up and service-level requests, and the SDK token check over HTTP. tearDown stops
 * any game and shuts down the server after each test.
 */
package com.briteto.jyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.briteto.jyengine.input.InputBase;
import com.briteto.roamtool.rt.handler.cgKeyMouseTouchListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.server.GameServerSide;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhaleCloudTest {
    /**
     * Obtained through getInstance. tearDown stops its game after each test.
     */
    private final WhaleCloud engine = WhaleCloud.getInstance();
    /**
     * CopyOnWriteArrayList lets await read the log while callbacks add to it.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private GameServerSide side;

    private final JyGameStatusListener listener = new JyGameStatusListener() {
        @Override
        public void onGameFeedBack(JyFeedBackEvent event) {
            // A feedback entry ends in " without icon" when the event has no cursor icon bytes.
            // The start test expects "feedback 6" with an icon.
            log.add("feedback " + event.eventID + (event.cursorIcon != null && event.cursorIcon.length > 0 ? "" : " without icon"));
        }

        @Override
        public void onForwardMsgFromGs(String msg) {
            log.add("forward " + msg);
        }

        @Override
        public void onGameStarting() {
            log.add("starting");
        }

        @Override
        public void onGameBegin() {
            log.add("begin");
        }

        @Override
        public void onGameStop() {
            log.add("stop");
        }

        @Override
        public void onGameQos(Map<String, String> qos_map) {
            // Only the frame size and DcState are logged, so tests can wait for a line such as
            // "qos 1280x720 dc open".
            log.add("qos " + qos_map.get("FrameWidthReceived") + "x" + qos_map.get("FrameHeightReceived")
                    + " dc " + qos_map.get("DcState"));
        }

        @Override
        public void onError(int errcode, String errmsg) {
            log.add("error " + errcode + " " + errmsg);
        }

        @Override
        public void onEvent(int eventid, String evetmsg) {
            log.add("event " + eventid + " " + evetmsg);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Sets the application on JyConfig before any test starts the engine.
        JyConfig.getInstance().mApplication = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Binds to loopback on a free port, given as 0. startGame builds the signal URL from
        // whichever port was chosen.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        engine.stopGame("test over");
        server.shutdown();
    }

    private void startGame(String token) {
        // The side is built with 7 and "tok-7". The refusal test passes a different token to the
        // engine and expects error 44000.
        side = new GameServerSide(7, "tok-7");
        // The next request to the mock server is upgraded to a WebSocket served by side.
        server.enqueue(new MockResponse().withWebSocketUpgrade(side));
        // The start JSON points signal_url at the local server, with sc_id 7 and a path ending in
        // 7.
        engine.start("{\"sc_id\":7,\"game_key\":\"g1\",\"token\":\"" + token + "\",\"signal_url\":\"ws://127.0.0.1:"
                + server.getPort() + "/signal/game/7\"}", listener);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, up to 500 times or about 5 seconds. It then asserts, so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitInput(Predicate<byte[]> packet) throws InterruptedException {
        // Passes once any recorded input packet matches. Packets are raw byte arrays and are
        // checked by index.
        await(() -> side.inputs().stream().anyMatch(packet));
    }

    @Test
    public void startRunsTheSessionToGameBeginAndQos() throws Exception {
        startGame("tok-7");
        // Feedback 6 may arrive at any point in the sequence, so it is awaited and removed before
        // the first five entries are checked in order.
        await(() -> log.contains("begin") && log.contains("feedback 6"));
        log.remove("feedback 6");
        assertEquals(List.of("starting", "event 52000 signal connected", "event 54000 rtc connected",
                "event 53100 {\"width\":1280,\"height\":720}", "begin"), log.subList(0, 5));
        // GameServerSide must report the mode as "normal".
        assertEquals("normal", side.getMode());
        // ICE ran with the TURN server the game server handed out
        await(() -> side.getEngineCandidates().stream().anyMatch(c -> c.contains("typ relay") && c.contains("127.0.0.1 3478")));
        // The frame size in QoS must match the 1280x720 announced by event 53100, and the data
        // channel must be open.
        await(() -> log.contains("qos 1280x720 dc open"));
    }

    @Test
    public void aTicketTheServerRefusesEndsInOnError() throws Exception {
        startGame("stale");
        // A refused token gives code 44000 and the session never reaches begin.
        await(() -> log.contains("error 44000 session 7 refused"));
        assertFalse(log.contains("begin"));
    }

    @Test
    public void keyMotionAndVirtualKeyboardInputReachTheServer() throws Exception {
        startGame("tok-7");
        await(() -> log.contains("begin"));

        // The key event counts as handled while a session runs. After stopGame the same call
        // returns false.
        assertTrue(engine.handleKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), true));
        // Keyboard packets are expected to hold the device type at index 2, the key code at 5, and
        // 1 for a press at 6.
        awaitInput(p -> p[2] == InputBase.INPUT_DEVICE_KEYBOARD_NEW && p[5] == KeyEvent.KEYCODE_A && p[6] == 1);

        // The game area is 640 by 360 view pixels starting at x 100, half the 1280x720 game size.
        engine.setGameRect(100, 0, 640, 360);
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 420;
        coords.y = 180;
        // A primary-button press from a mouse source at view point (420, 180).
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords},
                0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // The expected packet encodes x 640 high byte first as 2 and 128 at indices 4 and 5, and y
        // 360 as 1 and 104 at 6 and 7. The button sits at index 8.
        assertTrue(engine.dispatchGenericMotionEvent(press));
        // (420 - 100) of 640 view pixels is x 640 of the 1280-pixel game; y 180 of 360 is 360 of 720
        awaitInput(p -> p[2] == InputBase.INPUT_DEVICE_MOUSE_NEW && p[3] == InputBase.INPUT_TYPE_BUTTON
                && p[4] == 2 && p[5] == (byte) 128 && p[6] == 1 && p[7] == 104 && p[8] == MotionEvent.BUTTON_PRIMARY);

        // a touchpad tap on the touch panel clicks where the cursor is (the corner): press, then release
        cgKeyMouseTouchListener touchpad = cgKeyMouseTouchListener.getInstance();
        touchpad.setModelChangedListener(null, true);
        View panel = new View(RuntimeEnvironment.getApplication());
        // A down at time 0 and an up at 50 ms at the same point make a tap.
        touchpad.onTouch(panel, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touchpad.onTouch(panel, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        // The press is expected right away, with 0 in both low coordinate bytes and the primary
        // button at index 8.
        awaitInput(p -> p[2] == InputBase.INPUT_DEVICE_MOUSE_NEW && p[3] == InputBase.INPUT_TYPE_BUTTON
                && p[5] == 0 && p[7] == 0 && p[8] == MotionEvent.BUTTON_PRIMARY);
        // The release only arrives after the main looper is moved forward 100 ms, so the test
        // advances the Robolectric looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The release packet has the same coordinates and 0 in the button byte.
        awaitInput(p -> p[2] == InputBase.INPUT_DEVICE_MOUSE_NEW && p[3] == InputBase.INPUT_TYPE_BUTTON
                && p[5] == 0 && p[7] == 0 && p[8] == 0);

        ArrayList<KeyEvent> held = new ArrayList<>();
        held.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        held.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        // The held-key list becomes one keyboard packet: W down and left Shift up, in list order.
        engine.sendKeyBoardStatus(held);
        // Key and state pairs are expected at indices 5 and 6 and at 8 and 9, so W shows 1 for
        // down and Shift shows 0 for up.
        awaitInput(p -> p[2] == InputBase.INPUT_DEVICE_KEYBOARD_NEW && p[1] == 9
                && p[5] == KeyEvent.KEYCODE_W && p[6] == 1 && p[8] == KeyEvent.KEYCODE_SHIFT_LEFT && p[9] == 0);
    }

    @Test
    public void stopGameEndsTheSessionWithOnGameStop() throws Exception {
        startGame("tok-7");
        await(() -> log.contains("begin"));
        engine.stopGame("quit");
        // onGameStop is logged before stopGame returns, so no wait is needed. The server-side
        // close happens later and is awaited.
        assertTrue(log.contains("stop"));
        await(() -> side.isClosed());
        // The reason passed to stopGame must reach the server.
        assertEquals("quit", side.getStopReason());
        // With the session stopped, key events are no longer handled.
        assertFalse(engine.handleKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), true));
    }

    @Test
    public void hangUpAndServiceLevelReachTheServer() throws Exception {
        startGame("tok-7");
        await(() -> log.contains("begin"));
        // The hang-up JSON must reach the server unchanged, and event 54101 reports the 600 it
        // carries.
        engine.requestHangup("{\"hang_up_config\":\"600\"}");
        await(() -> log.contains("event 54101 hang up 600"));
        assertEquals(List.of("{\"hang_up_config\":\"600\"}"), side.getHangUps());

        // Requests a new size and frame rate. Event 54102 confirms it, and later QoS lines must
        // show the new frame size.
        engine.setServiceLevel("{\"width\":1920,\"height\":1080,\"fps\":30}");
        await(() -> log.contains("event 54102 1920x1080 30fps"));
        await(() -> log.contains("qos 1920x1080 dc open"));
    }

    @Test
    public void sdkLoadingChecksTheTokenIn() throws Exception {
        // The two canned replies are served in order: the first sdkLoading call gets status 200
        // and the second gets 401.
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"msg\":\"ok\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":401,\"msg\":\"token expired\"}"));
        List<String> answers = new CopyOnWriteArrayList<>();
        WhaleCloud.OnSdkListener sdkListener = new WhaleCloud.OnSdkListener() {
            @Override
            public void onSdkFail(int code, String msg) {
                answers.add(code + " " + msg);
            }

            @Override
            public void onSdkSucc() {
                answers.add("succ");
            }
        };
        // The mock server's base URL, ending in a slash, is used as the SDK domain.
        String domain = server.url("/").toString();
        engine.sdkLoading(RuntimeEnvironment.getApplication(), "", domain, "sdk-token", "SN1", sdkListener);
        await(() -> answers.size() == 1);
        engine.sdkLoading(RuntimeEnvironment.getApplication(), "", domain, "old-token", "SN1", sdkListener);
        await(() -> answers.size() == 2);
        assertEquals(List.of("succ", "401 token expired"), answers);
        // takeRequest returns the first recorded request, which is the check for sdk-token. It
        // must go to /jyapi/checkToken with the token in its body.
        RecordedRequest request = server.takeRequest();
        assertEquals("/jyapi/checkToken", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("token=sdk-token"));
    }
}
