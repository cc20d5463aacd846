/*
 * Drives MainActivity through MainHarness and checks the home screen's work: the splash and queue
 * service, the bridge and key map, deep links, sign-in redirects, pay links, resume-time fetches,
 * the mini-window offer, the update dialog, consent parameters, the back key and EventBus
 * commands. Each test gets a fresh harness, which resets static game state and starts its own
 * StandInServer; tearDown closes the activity and stops the server. Results are read from
 * Robolectric shadows (started intents and services, toasts, dialogs, the last loaded URL) and
 * from the harness's filtered request log.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.briteto.common.util.CommonUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.roamtool.PayWebViewActivity;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.rt.CloudGameActivity;
import com.briteto.roamtool.rt.dialog.RtCloudGameQuePromptDialog;
import com.briteto.roamtool.rt.ui.CloudGameMinimizeService;
import com.briteto.roamtool.rt.ui.CloudGameQueService;
import com.miretix.dialog.AppUpdateDialog;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.util.SPUtil;
import com.seleuco.mame4droid.MAME4droid;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The home screen's jobs, from MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built once per test instance, so every test starts with reset statics and its own request
     * mark.
     */
    private final MainHarness h = new MainHarness();

    @After
    public void tearDown() {
        h.finish();
    }

    /**
     * Wraps one key/value pair in a HashMap, the payload these tests post on the default EventBus.
     */
    private static Map<String, Object> event(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void signedInLaunchShowsSplashAdAndStartsTheQueueService() {
        // Written before launch so the activity sees a token and adConfig 2 while it sets up; that
        // combination is expected to start SplashActivity.
        MainHarness.sp("userToken", "b1-user");
        MainHarness.sp("adConfig", 2);
        h.launch();
        Intent splash = h.started(SplashActivity.class);
        // Building the splash screen from the captured intent shows that it finishes by itself
        // during setup.
        Activity ad = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertTrue(ad.isFinishing());
        // api/init, then the queue service as a foreground service
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CloudGameQueService.class.getName(), service.getComponent().getClassName());
        // Polls for up to ten seconds, since the request may be logged only after launch has
        // returned.
        MainHarness.waitFor(() -> h.requested("api/init"));
    }

    @Test
    public void homePageRegistersTheBridgeAndTheGamepadKeyMap() {
        h.launch();
        assertNotNull(h.page());
        // App.keycodeMap is static and is expected to be filled by the launch; these two entries
        // sample it.
        assertEquals(Integer.valueOf(96), App.keycodeMap.get(188));
        assertEquals(Integer.valueOf(108), App.keycodeMap.get(197));
    }

    @Test
    public void deepLinkLoadsOnlyAppPages() {
        String page = "https://www.playcloud.example/wap/dist/#/contant/set";
        // The target page travels URL-encoded in the url query parameter, and an https page on the
        // app's page root loads as given.
        h.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.playcloud.example/?url=" + Uri.encode(page))));
        assertEquals(page, h.lastUrl());
        // Closed first so the second launch builds a new activity that reads its own intent.
        h.close();
        // An http link is refused, and the default game-index page loads instead.
        h.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.playcloud.example/?url=" + Uri.encode("http://www.playcloud.example/x"))));
        assertEquals("https://www.playcloud.example/wap/dist/#/contant/cloudgame/gameindex", h.lastUrl());
    }

    /**
     * Calls the page's WebViewClient directly, as a link tap would, and returns whether the
     * activity took over the navigation.
     */
    private boolean navigate(String url) {
        WebView web = h.web();
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void weChatAndQqSignInHandTheCodeToTheRedirect() {
        h.launch();
        // The redirect_uri is encoded so that its own ?s=1 stays inside the parameter. The
        // activity is expected to load the redirect with &code= appended, since it already has a
        // query.
        navigate("https://open.weixin.qq.com/connect/qrconnect?redirect_uri=" + Uri.encode("https://www.playcloud.example/wx?s=1") + "&appid=a");
        MainHarness.idle();
        assertTrue(h.lastUrl().startsWith("https://www.playcloud.example/wx?s=1&code=wx-standin-"));
        navigate("https://graph.qq.com/oauth2.0/authorize?redirect_uri=" + Uri.encode("https://www.playcloud.example/qq?s=1") + "&client_id=c");
        MainHarness.idle();
        assertTrue(h.lastUrl().startsWith("https://www.playcloud.example/qq?s=1&code=qq-standin-"));
        // The sign-in is also expected to be reported to api/user/logger.
        MainHarness.waitFor(() -> h.requested("api/user/logger"));
    }

    @Test
    public void googleSignInLoadsTheRedirectWithTheIdToken() {
        h.launch();
        navigate("https://accounts.google.com/o/oauth2/auth?state=st1&redirect_uri=" + Uri.encode("https://www.playcloud.example/google") + "&client_id=c");
        // The id token arrives through the bridge. The expected URL keeps state st1 from the
        // earlier navigation and sends the token as code: redirect?state=st1&code=idt1.
        h.page().googleLoginSuccess("acc", "idt1");
        MainHarness.idle();
        assertEquals("https://www.playcloud.example/google?state=st1&code=idt1", h.lastUrl());
    }

    @Test
    public void payLinksNeedTheirApps() {
        MainActivity main = h.launch();
        // An https pay page is answered only with the text_66 toast. The weixin: link is handed on
        // as an ACTION_VIEW intent carrying the same data.
        navigate("https://wx.tenpay.com/cgi-bin/pay?id=1");
        assertEquals(main.getString(R.string.text_66), MainHarness.toast());
        navigate("weixin://wap/pay?prepayid=1");
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().startsWith("weixin://wap/pay?prepayid=1"));
    }

    @Test
    public void resumeFetchesUserInfoAndAdConfig() {
        // adConfig starts at 0, so the wait succeeds only once the fetches have stored a nickname
        // and changed adConfig to 2. auth is cleared again after the assertions.
        MainHarness.sp("auth", true);
        MainHarness.sp("adConfig", 0);
        // Set after the harness constructor has cleared it, so the launch sees a signed-in user.
        RtConstants.userToken = "b11-user";
        h.launch();
        MainHarness.waitFor(() -> !"".equals(SPUtil.getSP(h.app(), "userNickname", "")) && (int) SPUtil.getSP(h.app(), "adConfig", 0) == 2);
        assertTrue(h.requested("users/userInfo"));
        MainHarness.sp("auth", false);
    }

    @Test
    public void resumeTellsThePageTheGameIsOver() {
        h.launch();
        RtConstants.gameMode = "device";
        RtConstants.sc_id = "42";
        // The resume is expected to load a javascript: URL calling gameOut.connect with gameMode
        // and then sc_id, both quoted as strings.
        h.controller.pause().resume();
        MainHarness.idle();
        assertEquals("javascript:window.interactObj.gameOut.connect(\"device\",\"42\")", h.lastUrl());
    }

    @Test
    public void comingBackFromTheMiniWindowOffersTheRunningGame() {
        // A created minimise service plus a created CloudGameActivity in normal mode set up a game
        // in the small window. The launch extras start_game_mode and showSplash then make
        // MainActivity ask whether to return to it.
        Robolectric.buildService(CloudGameMinimizeService.class).create();
        Intent game = new Intent(RuntimeEnvironment.getApplication(), CloudGameActivity.class)
                .putExtra("start_game_mode", JyConfig.START_GAME_MODE.GAME_MODE_NORMAL);
        Robolectric.buildActivity(CloudGameActivity.class, game).create();
        MainActivity main = h.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("start_game_mode", JyConfig.START_GAME_MODE.GAME_MODE_NORMAL).putExtra("showSplash", true));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message is text_74 followed by a full-width question mark, not an ASCII one.
        assertEquals(main.getString(R.string.text_74) + "？", shadowOf(ask).getMessage().toString());
        // Confirming should start CloudGameActivity again in the same mode and leave the minimise
        // service no longer reported as running.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainHarness.idle();
        assertEquals(JyConfig.START_GAME_MODE.GAME_MODE_NORMAL, h.started(CloudGameActivity.class).getSerializableExtra("start_game_mode"));
        assertFalse(CloudGameMinimizeService.isServiceWork(main, ""));
    }

    @Test
    public void newerVersionShowsTheUpdateDialogOverMainActivityWhileALaterScreenLives() {
        h.launch();
        // Another screen is put on top before the version check finishes. The later pause and
        // resume should still bring the update dialog up over MainActivity.
        Robolectric.buildActivity(PayWebViewActivity.class, new Intent().putExtra("url", "https://www.pay-server.example/pay")).setup();
        MainHarness.waitFor(() -> h.requested("api/version/retval"));
        h.controller.pause().resume();
        MainHarness.waitFor(() -> MainHarness.shown(AppUpdateDialog.class) != null);
    }

    @Test
    public void consentAnswerSetsTheSnAndModelRequestsCarry() {
        h.launch();
        h.page().agreeProtocol(true);
        MainHarness.idle();
        // After consent, sn is expected to equal CommonUtil.generateSN and model to equal
        // Build.MODEL. After refusal, sn is empty.
        new OkhttpParam("https://www.roamhost.example/init");
        HashMap<String, String> p = OkhttpParam.getParams(String.class);
        assertEquals(CommonUtil.generateSN(h.app()), p.get("sn"));
        assertEquals(Build.MODEL, p.get("model"));
        assertTrue((boolean) SPUtil.getSP(h.app(), "auth", false));
        h.page().agreeProtocol(false);
        MainHarness.idle();
        assertEquals("", OkhttpParam.getParams(String.class).get("sn"));
    }

    @Test
    public void backGoesBackThenAsksBeforeExiting() {
        MainActivity main = h.launch();
        // The history gets a detail page and canGoBack is true, so the first back press should
        // call goBack once.
        shadowOf(h.web()).pushEntryToHistory("https://www.playcloud.example/wap/dist/#/contant/cloudgame/gamedetail");
        shadowOf(h.web()).setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(h.web()).getGoBackInvocations());
        shadowOf(h.web()).pushEntryToHistory("https://www.playcloud.example/wap/dist/#/contant/cloudgame/gameindex");
        // On the game-index page, back does not navigate: the goBack count stays 1 and the
        // click_exit toast asks for a second press.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(h.web()).getGoBackInvocations());
        assertEquals(main.getString(R.string.text_click_exit), MainHarness.toast());
        // past the double-press window; a page route with its channel query still asks to exit
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(h.web()).pushEntryToHistory("https://www.playcloud.example/wap/dist/#/contant/set?channel=google");
        // Even after the clock has moved three seconds, the goBack count stays at 1.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(h.web()).getGoBackInvocations());
    }

    @Test
    public void eventBusRoutesAdsAddressesPromptsAndGames() throws Exception {
        MainActivity main = h.launch();
        // SKIP_AD_PAGE opens FullAdActivity for a result with request code 10001. Built from that
        // intent, the ad screen finishes at once with RESULT_OK.
        EventBus.getDefault().post(event(MAME4droid.SKIP_AD_PAGE, true));
        ShadowActivity.IntentForResult ad = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FullAdActivity.class.getName(), ad.intent.getComponent().getClassName());
        assertEquals(10001, ad.requestCode);
        Activity full = Robolectric.buildActivity(FullAdActivity.class, ad.intent).setup().get();
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());

        // A hash route is appended to the site root, giving root plus #/contant/set.
        EventBus.getDefault().post(event("load_address", "#/contant/set"));
        assertEquals("https://www.playcloud.example/#/contant/set", h.lastUrl());

        // The prompt payload is a JSONObject holding queue_pos. The dialog can appear after later
        // looper work, hence the wait.
        EventBus.getDefault().post(event("show_prompt_dialog", new JSONObject("{\"queue_pos\":3}")));
        MainHarness.waitFor(() -> MainHarness.shown(RtCloudGameQuePromptDialog.class) != null);

        // END_MAME is expected to stop the cloud session on the server.
        EventBus.getDefault().post(event(MAME4droid.END_MAME, true));
        MainHarness.waitFor(() -> h.requested("jyapi/stopGame"));

        // skip_game_cloud with an empty Bundle starts CloudGameActivity directly.
        EventBus.getDefault().post(event("skip_game_cloud", new Bundle()));
        assertEquals(CloudGameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
