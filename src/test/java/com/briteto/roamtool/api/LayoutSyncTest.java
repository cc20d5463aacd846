package com.briteto.roamtool.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import standin.server.StandInServer;

/** G5: the gamepad layouts that the app's OkhttpRequest posts to the ApiInterface URLs are kept by the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutSyncTest {
    /** The reply shape of ApiRequest.registerResponseResult's status check. */
    public static class Reply {
        int status;
        String msg;
        String data;
    }

    private final List<String> data = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        OkhttpRequest.ok().setJsonParseStateResult(Reply.class, "data", new OkhttpCallback.OkhttpStatusResponse() {
            @Override
            public boolean onResponse(String url, String body, Object parsed) {
                statuses.add(((Reply) parsed).status);
                return ((Reply) parsed).status == 200;
            }

            @Override
            public void onError(String url, String body) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.stop();
        Field instance = OkhttpRequest.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void addedLayoutIsListedAndOnlyItsOwnerCanDeleteIt() throws Exception {
        post(new OkhttpParam(ApiInterface.addGamePadLayout).addParams("user_token", "ua")
                .addParams("name", "racing").addParams("content", "{\"programName\":\"racing\"}"));
        String id = new JSONObject(data.get(0)).getString("id");

        post(new OkhttpParam(ApiInterface.getGamePadLayoutList).addParams("user_token", "ua"));
        JSONObject listed = new JSONObject(data.get(1)).getJSONArray("list").getJSONObject(0);
        assertEquals(Integer.parseInt(id), listed.getInt("id"));
        assertEquals("{\"programName\":\"racing\"}", listed.getString("content"));
        assertEquals(0, listed.getInt("isSystem"));

        // another user's delete is refused by the status check, so the caller hears nothing
        post(new OkhttpParam(ApiInterface.delGamePadLayout).addParams("user_token", "ub").addParams("id", id));
        assertEquals(404, (int) statuses.get(2));
        assertEquals(2, data.size());
    }

    private void post(OkhttpParam param) throws InterruptedException {
        int before = statuses.size();
        OkhttpRequest.ok().post(param, new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String body, String field) {
                data.add(field);
            }

            @Override
            public void onError(Call call, Exception e) {
                throw new AssertionError(e);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (statuses.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no reply", statuses.size() > before);
    }
}
