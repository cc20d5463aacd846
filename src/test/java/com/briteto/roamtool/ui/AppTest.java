/*
 * Checks what App sets up when Robolectric starts it from the manifest: language, user agent,
 * shared request parameters, caches, engine config, crash-report user, activity tracking and the
 * network callback. Several tests store a preference and call onCreate again so the start-up code
 * reads it. a3 serves canned JSON from a local HttpServer to check that the registered response
 * check passes on only the bodies whose status is 200.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Looper;

import com.briteto.common.util.CommonUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.eventbus.AppContext;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.manager.RtActivityManager;
import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.SPUtil;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/** App as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * An OkhttpParam is built for a fixed URL and dropped; only the map that getParams returns
     * afterwards is used.
     */
    private static HashMap<String, String> publicParams() {
        new OkhttpParam("https://www.roamhost.example/init");
        return OkhttpParam.getParams(String.class);
    }

    @Test
    public void a1StartSetsLanguageUserAgentPublicParamsCachesAndEngineConfig() {
        assertSame(app, AppContext.getContext());
        assertEquals("en-US", App.lang);
        assertTrue(OkhttpRequest.userAgent.endsWith(" Language/en-US RaccoonGame/Android/1001009 1.1.9 ChannelKey/google MainPage"));
        HashMap<String, String> p = publicParams();
        assertEquals("Android", p.get("os"));
        assertEquals("1001009", p.get("version_code"));
        assertEquals("1.1.9", p.get("version_name"));
        assertEquals("0x0", p.get("pixel"));
        assertEquals("en-US", p.get("language"));
        assertEquals("jingyun", p.get("app_market"));
        assertEquals("google", p.get("ChannelKey"));
        // removeOldVersionData being set and the right-joystick defaults show that start-up ran
        // its cache and setting steps.
        assertTrue(CacheManager.getGameSet("removeOldVersionData"));
        assertEquals(1, RtConstants.rightJoyStickDelicacy);
        assertTrue(RtConstants.rightJoyStick);
        assertSame(app, JyConfig.getInstance().mApplication);
    }

    @Test
    public void a2SnAndModelAreSentOnlyWhenAuthIsStored() {
        // With no auth flag stored, sn and model go out as empty strings.
        assertEquals("", publicParams().get("sn"));
        assertEquals("", publicParams().get("model"));

        SPUtil.setSP(app, "auth", true);
        // onCreate is called again so start-up reads the flag just stored.
        app.onCreate();
        HashMap<String, String> p = publicParams();
        assertEquals(CommonUtil.generateSN(app), p.get("sn"));
        assertFalse(p.get("sn").isEmpty());
        assertEquals(Build.MODEL, p.get("model"));
        assertEquals(Build.MODEL, p.get("device_name"));
    }

    @Test
    public void a3OnlyStatus200RepliesReachTheCaller() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The HTTP status is 200 for every path. Only the status field in the body tells the
            // two replies apart: 200 for a path ending in ok, and 500 for the rest.
            String status = exchange.getRequestURI().getPath().endsWith("ok") ? "200" : "500";
            byte[] body = ("{\"status\":" + status + ",\"msg\":\"m\",\"data\":{\"id\":\"7\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // App's static block registered the check once for the process; other tests may have put a fresh
        // OkhttpRequest in place since, so it is registered again the same way
        ApiRequest.getInstance().registerResponseResult();
        List<String> got = new ArrayList<>();
        OkhttpCallback.Callback callback = new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String body, String data) {
                got.add(data);
            }

            @Override
            public void onError(Call call, Exception e) {
                got.add("error");
            }
        };
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            OkhttpRequest.ok().postSync(new OkhttpParam(base + "/bad"), callback);
            OkhttpRequest.ok().postSync(new OkhttpParam(base + "/ok"), callback);
            // Idling the main looper runs any callback posted there before the results are
            // counted.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        // There is only one entry: the 500 reply reached neither onSuccess nor onError, and the
        // 200 reply passed its data object on as a JSON string.
        assertEquals(1, got.size());
        assertEquals("{\"id\":\"7\"}", got.get(0));
    }

    @Test
    public void a4AdsStartOnlyForASignedInUser() {
        // isInit is false until a user token is stored and onCreate runs again.
        assertFalse(app.isInit);
        SPUtil.setSP(app, "userToken", "token-1");
        app.onCreate();
        assertTrue(app.isInit);
    }

    @Test
    public void a5AccountComesBackFromTheStoredToken() {
        // The static token is cleared first, so only the stored preference can make the assertion
        // pass.
        RtConstants.userToken = "";
        SPUtil.setSP(app, "userToken", "token-2");
        app.onCreate();
        assertEquals("token-2", RtConstants.userToken);
    }

    @Test
    public void a6CrashReportsCarryTheStoredUserKey() {
        SPUtil.setSP(app, "userKey", "user-9");
        app.onCreate();
        // The user id is read back from the crash-report library itself.
        assertEquals("user-9", CrashReport.getUserId());
    }

    @Test
    public void a7LiveActivitiesAreTracked() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // create() alone is enough for App to record the activity as current and tracked; destroy
        // removes it.
        assertSame(controller.get(), app.getCurrentActivity());
        assertTrue(RtActivityManager.get().isContainActivity(Activity.class));
        controller.destroy();
        assertFalse(RtActivityManager.get().isContainActivity(Activity.class));
    }

    @Test
    public void a8NetworkCallbackFollowsTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCallbackImpl callback = app.getNetworkCallbackImpl();
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));
        // Network has no public constructor, so one with net id 100 is built by reflection.
        Network network = ReflectionHelpers.callConstructor(Network.class, ReflectionHelpers.ClassParameter.from(int.class, 100));
        // Calling the callback directly, lost and then available, shows that isHasNetWork follows
        // the last call.
        callback.onLost(network);
        assertFalse(callback.isHasNetWork());
        callback.onAvailable(network);
        assertTrue(callback.isHasNetWork());
    }
}
