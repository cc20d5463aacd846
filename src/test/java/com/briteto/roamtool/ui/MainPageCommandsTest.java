/*
 * Calls the JavaScriptMethod that MainActivity registers as interactObj, as the page would. It
 * follows each command through the StandInServer's request log and the screens it starts: cloud
 * sign-in, cloud and H5 games, takeover and reconnect, the queue, remote devices, rooms, QQ groups
 * and pay pages. signedIn launches the activity and passes a token to getCloudToken, and the await
 * helpers drain the shadow's started-activity queue until the wanted class appears. stopGame and
 * playElsewhere act as other users by setting RtConstants.userToken before calling OpenApiRequest,
 * and they leave it set, so a test must restore its own token afterwards.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.webkit.WebView;

import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.bs.OnApiRequestListener;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.H5GamesPageJavaScriptMethod;
import com.briteto.roamtool.PayWebViewActivity;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.AsApiInterface;
import com.briteto.roamtool.rt.AESCBCUtil;
import com.briteto.roamtool.rt.CloudGameActivity;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.GamePara;
import com.briteto.roamtool.rt.HttpUtils.HttpToolOld;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.briteto.roamtool.rt.dialog.CustomDialog;
import com.briteto.roamtool.rt.dialog.RtCloudGameQuePromptDialog;
import com.briteto.roamtool.rt.ui.CloudGameQueService;
import com.briteto.roamtool.rt2.RtWhaleCloud;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The page's commands through interactObj, as the page calls them, against the servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageCommandsTest {
    /**
     * A new harness per test resets statics and starts its own server.
     */
    private final MainHarness h = new MainHarness();

    @After
    public void tearDown() {
        h.finish();
    }

    /**
     * Ends a cloud session on the stand-in, freeing its machine.
     */
    private static void stopGame(String userToken, int scId) {
        // Stays null until a callback runs. A failure stores an empty string, so the wait ends
        // either way and the reply is never checked.
        AtomicReference<String> reply = new AtomicReference<>();
        // Set before the call so the request goes out as this user; it is not restored afterwards.
        RtConstants.userToken = userToken;
        OpenApiRequest.stopGame(scId, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                reply.set(body);
            }

            @Override
            public void onFailure(Exception e) {
                reply.set("");
            }
        });
        MainHarness.waitFor(() -> reply.get() != null);
    }

    private MainActivity signedIn(String userToken) {
        MainActivity main = h.launch();
        // The token is handed over the way the page signs in, and idle runs what that posts to the
        // main thread.
        h.page().getCloudToken(userToken);
        MainHarness.idle();
        return main;
    }

    /**
     * Waits until a screen of this class is started, skipping others.
     */
    private Intent awaitStarted(Class<?> cls) {
        AtomicReference<Intent> seen = new AtomicReference<>();
        MainHarness.waitFor(() -> {
            Intent i;
            // Each poll drains the started intents and discards other classes until one of cls
            // appears. The match is kept in seen, so later polls stop draining.
            while (seen.get() == null && (i = shadowOf(h.controller.get()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    seen.set(i);
                }
            }
            return seen.get() != null;
        });
        return seen.get();
    }

    /**
     * Waits until the cloud-game screen is started in this mode.
     */
    private Intent awaitGame(JyConfig.START_GAME_MODE mode) {
        Intent game = awaitStarted(CloudGameActivity.class);
        // A start in another mode fails the test at once instead of being skipped.
        assertEquals(mode, game.getSerializableExtra("start_game_mode"));
        return game;
    }

    @Test
    public void cloudTokenSignsInTheEngine() {
        signedIn("c1-user");
        assertEquals("c1-user", RtConstants.userToken);
        // The engine sign-in is expected to call getToken on the page host and checkToken, and
        // also to ask jyapi/myqueue.
        MainHarness.waitFor(() -> h.requested("www.playcloud.example/jyapi/getToken") && h.requested("jyapi/checkToken"));
        assertTrue(h.requested("jyapi/myqueue"));
    }

    @Test
    public void playingACloudGameDecryptsTheTicketAndOpensTheGame() {
        signedIn("c3-user");
        h.page().playGame("{\"type\":1,\"game_key\":\"star_racer\",\"ad\":0}");
        // Waits until gameString holds the decrypted ticket text with signal_url and gamePara
        // names star_racer.
        MainHarness.waitFor(() -> CloudGameConfig.gameString != null && CloudGameConfig.gameString.contains("signal_url")
                && CloudGameConfig.gamePara.game_key.equals("star_racer"));
        Intent game = awaitGame(JyConfig.START_GAME_MODE.GAME_MODE_NORMAL);
        // a new user's game gets the layout its ticket names, from the list fetched at sign-in
        MainHarness.waitFor(() -> CacheManager.getAllLayouts().getProgramList().stream().anyMatch(p -> p.getId() == 7));
        // the game screen bills its play time until it exits
        CloudGameActivity screen = Robolectric.buildActivity(CloudGameActivity.class, game).setup().get();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.fly_layout_container)).getChildCount()); // layout 7's A button
        MainHarness.waitFor(() -> h.requested("userGame/cost"));
        // exitGame is called directly with reason quit, which should stop the session on the
        // server.
        screen.exitGame("quit");
        MainHarness.waitFor(() -> h.requested("jyapi/stopGame"));
        // back on the home screen, the page hears that the game is over
        h.controller.pause().resume();
        MainHarness.idle();
        // as_sc_id holds the id of the session just played, so the URL names mode cloud and that
        // id.
        assertEquals("javascript:window.interactObj.gameOut.connect(\"cloud\",\"" + CloudGameConfig.as_sc_id + "\")", h.lastUrl());
    }

    @Test
    public void h5GameIsDownloadedAndOpensInItsScreenWithShareDataAndDirection() {
        MainActivity main = signedIn("c9-user");
        h.page().playGame("{\"type\":3,\"game_key\":\"no_such_game\"}");
        // An unknown game_key gives a toast starting with text_87. The non-null check comes first
        // because toast reads the latest toast without checking it.
        MainHarness.waitFor(() -> ShadowToast.getLatestToast() != null && MainHarness.toast().startsWith(main.getString(R.string.text_87)));
        h.page().playGame("{\"type\":3,\"game_key\":\"tile_puzzle\"}");
        Intent open = awaitStarted(H5GameActivity.class);
        String url = open.getStringExtra("loadUrl");
        // loadUrl must be a file URL whose path exists on disk, ending in the game's index.html.
        assertTrue(url.endsWith("tile_puzzle/index.html") && new File(Uri.parse(url).getPath()).isFile());
        H5GameActivity game = Robolectric.buildActivity(H5GameActivity.class, open).setup().get();
        MainHarness.idle();
        WebView web = game.findViewById(R.id.cwv_main);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        H5GamesPageJavaScriptMethod page = (H5GamesPageJavaScriptMethod) shadowOf(web).getJavascriptInterface("interactObj");
        // Polled until the share data names tile_puzzle.
        MainHarness.waitFor(() -> page.GetShareData().contains("\"game_key\":\"tile_puzzle\""));
        page.SetDirection("{\"direction\":2}");
        MainHarness.idle();
        // A direction of 2 is expected to switch the screen to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void takingOverAndReconnectingReopenTheSession() {
        signedIn("c4-user");
        h.page().playGame("{\"type\":1,\"game_key\":\"star_racer\"}");
        awaitGame(JyConfig.START_GAME_MODE.GAME_MODE_NORMAL);
        // The first game's session id is reused for takeover and then reconnect, and each should
        // start CloudGameActivity in its own mode.
        int scId = CloudGameConfig.as_sc_id;
        h.page().takePlayCloudGame("{\"sc_id\":" + scId + "}");
        awaitGame(JyConfig.START_GAME_MODE.GAME_MODE_TAKEOVER);
        h.page().reconCloudGame("{\"sc_id\":" + scId + "}");
        awaitGame(JyConfig.START_GAME_MODE.GAME_MODE_RECONNECT);
    }

    /**
     * A cloud game for another user: its session id, or -1 when that user was queued instead (then taken out of the
     * queue again).
     */
    private static int playElsewhere(String userToken) {
        AtomicReference<String> reply = new AtomicReference<>();
        RtConstants.userToken = userToken;
        GamePara para = new GamePara();
        para.game_key = "star_racer";
        OpenApiRequest.playGame("https://www.playcloud.example/jyapi/playGame", para, 0, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                reply.set(body);
            }

            @Override
            public void onFailure(Exception e) {
                reply.set("");
            }
        });
        MainHarness.waitFor(() -> reply.get() != null);
        try {
            // Status 201 means the user was queued, so the queue entry is cancelled and -1
            // returned. Otherwise data.result is AES-CBC decrypted and its sc_id returned. A
            // missing field or failed decrypt fails the test with the raw reply.
            if (new JSONObject(reply.get()).getInt("status") == 201) {
                // Posted with a null callback, so its result is not waited for.
                HttpToolOld.httpPost(AsApiInterface.cancelQueue, new FormBody.Builder().add("user_token", userToken).build(), null);
                return -1;
            }
            String ticket = AESCBCUtil.decrypt(new JSONObject(reply.get()).getJSONObject("data").getString("result"));
            return new JSONObject(ticket).getInt("sc_id");
        } catch (Exception e) {
            throw new AssertionError(reply.get(), e);
        }
    }

    @Test
    public void queueShowsThePromptAndStartsTheGameWhenItIsTheUsersTurn() throws Exception {
        // every cloud machine busy with other users
        List<Integer> sessions = new ArrayList<>();
        // Starts games for other users until one gets queued (-1) or ten sessions run. Tokens
        // follow the list size: c6-other-0, then c6-other-1, and so on, so sessions.get(0) belongs
        // to c6-other-0.
        for (int sc = playElsewhere("c6-other-0"); sc > 0 && sessions.size() < 10; sc = playElsewhere("c6-other-" + sessions.size())) {
            sessions.add(sc);
        }
        // The queue service is created and started by hand, with flags 0 and start id 1, and
        // destroyed at the end.
        ServiceController<CloudGameQueService> service = Robolectric.buildService(CloudGameQueService.class).create().startCommand(0, 1);
        MainActivity main = signedIn("c6-user");
        h.page().playGame("{\"type\":1,\"game_key\":\"star_racer\"}");
        MainHarness.waitFor(() -> MainHarness.shown(RtCloudGameQuePromptDialog.class) != null);
        assertTrue(CloudGameQueService.isQue);
        // Entering the queue sets isQue, and a toast starting with text_52 appears beside the
        // prompt.
        assertTrue(MainHarness.toast().startsWith(main.getString(R.string.text_52)));
        MainHarness.shown(RtCloudGameQuePromptDialog.class).findViewById(R.id.llCard).performClick();
        MainHarness.idle();
        // Tapping the prompt's llCard loads the settings route.
        assertEquals("https://www.playcloud.example/#/contant/set", h.lastUrl());

        // Freeing the first session makes room. The token is then switched back from c6-other-0,
        // so later requests go out as the queued user.
        stopGame("c6-other-0", sessions.get(0));
        RtConstants.userToken = "c6-user";
        // When the user's turn comes a CustomDialog appears, and its right button opens the game
        // in normal mode.
        MainHarness.waitFor(() -> MainHarness.shown(CustomDialog.class) != null);
        View ok = MainHarness.shown(CustomDialog.class).findViewById(R.id.bt_custom_right);
        ok.performClick();
        awaitGame(JyConfig.START_GAME_MODE.GAME_MODE_NORMAL);
        service.destroy();
    }

    /**
     * Taps until the page gets an answer: the signalling login (or its reconnection) may still be under way.
     */
    private static void tapUntil(Runnable tap, BooleanSupplier answered) {
        // Each round polls first, up to 2 s, and taps only if no answer has come yet, for at most
        // 15 rounds. Nothing is asserted here, so the caller's next wait is what fails.
        for (int i = 0; i < 15 && !MainHarness.poll(2000, answered); i++) {
            tap.run();
        }
    }

    /**
     * Waits until the streaming screen is started.
     */
    private Intent awaitStreaming() {
        AtomicReference<Intent> opened = new AtomicReference<>();
        MainHarness.waitFor(() -> {
            Intent i;
            while (opened.get() == null && (i = shadowOf(h.controller.get()).getNextStartedActivity()) != null) {
                // Unlike awaitStarted, other classes overwrite opened with null, so only a
                // GameNewActivity start keeps a value and ends the drain.
                opened.set(i.getComponent() != null && i.getComponent().getClassName().equals(GameNewActivity.class.getName()) ? i : null);
            }
            return opened.get() != null;
        });
        return opened.get();
    }

    @Test
    public void remoteDeviceIsVerifiedAndItsSettingsOfferWhatItStreams() {
        signedIn("c12-user");
        // The getMsLimit request is awaited after sign-in, before connecting.
        MainHarness.waitFor(() -> h.requested("api/device/getMsLimit"));
        tapUntil(() -> h.page().connectDevice("desk-pc"), () -> h.requested("api/device/getTurns"));
        GameNewActivity game = Robolectric.buildActivity(GameNewActivity.class, awaitStreaming()).setup().get();
        assertEquals("device", RtConstants.gameMode);

        // Settings asks the device, whose lists (H264; 30,60; 720P,1080P) enable the dialog's options
        ((ViewGroup) game.dmvGameSetting.getChildAt(1)).getChildAt(3).performClick();
        RadioGroup pixel = game.gameSettingDialog.findViewById(R.id.rg_resolution);
        RadioGroup codec = game.gameSettingDialog.findViewById(R.id.rg_codec);
        // Waits on the third resolution option because the device's lists arrive later. With them,
        // option 2 is off and option 1 on, codec 0 is on and codec 1 off.
        MainHarness.waitFor(() -> !pixel.getChildAt(2).isEnabled());
        assertTrue(pixel.getChildAt(1).isEnabled() && codec.getChildAt(0).isEnabled() && !codec.getChildAt(1).isEnabled());
        // and the cached resolution is the one checked
        assertEquals("1080P", pixel.findViewById(pixel.getCheckedRadioButtonId()).getTag());
        // Stops the streaming session held by the RtWhaleCloud singleton.
        RtWhaleCloud.getInstance().stopGame(game);
    }

    @Test
    public void passwordDeviceOpensOnlyWithItsPassword() {
        MainActivity main = signedIn("d3-user");
        // a device the server refuses: the loading spinner closes
        h.page().connectDevice("no-such-device");
        // A refused device is expected to reach applyConnection and then close loadGameDialog.
        MainHarness.waitFor(() -> h.requested("api/device/applyConnection") && !main.loadGameDialog.isShowing());

        // laptop needs a password; the answer is a javascript: URL calling connectPswVerify.
        tapUntil(() -> h.page().connectDevice("laptop"), () -> h.lastUrl().contains("interactObj.connectPswVerify"));
        h.page().pswVerify("1357");
        // The first password is rejected with the text_72 toast and no getTurns request. The
        // second one opens the streaming screen.
        MainHarness.waitFor(() -> ShadowToast.getLatestToast() != null && main.getString(R.string.text_72).equals(MainHarness.toast()));
        assertFalse(h.requested("api/device/getTurns"));
        h.page().pswVerify("2468");
        awaitStreaming();
    }

    @Test
    public void joiningARoomOpensItsScreenAfterTheRoomsTurnServers() {
        signedIn("d4-user");
        // Joining is confirmed by the turn-server request. The room id becomes the conversation
        // id, and the game mode becomes room.
        tapUntil(() -> h.page().joinRoom("room-7"), () -> h.requested("api/device/getTurns"));
        awaitStreaming();
        assertEquals("room", RtConstants.gameMode);
        assertEquals("room-7", RtWhaleCloud.getInstance().getConversationId());
    }

    @Test
    public void joiningAQqGroupGoesToQq() {
        signedIn("c10-user");
        h.page().joinQQGroup("{\"url\":\"https://qm.qq.com/cgi-bin/qm/qr?k=abc\",\"key\":\"abc\"}");
        // Expected to end in a toast with this literal text, not a string resource.
        MainHarness.waitFor(() -> "QQ is not installed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payPageOpensWithItsUrl() {
        h.launch();
        // The URL should be passed unchanged in PayWebViewActivity's url extra.
        h.page().navigateToPayWebView("https://www.pay-server.example/pay?order=1");
        MainHarness.idle();
        assertEquals("https://www.pay-server.example/pay?order=1", h.started(PayWebViewActivity.class).getStringExtra("url"));
    }
}
