/*
 * Checks OkhttpParam's static host and public parameters: after setHost and addPublicParam, each
 * request built reports its full URL and, through the static getParams, the parameters it would
 * send. getParams reads whichever request was built last, so constructing a new one resets the set
 * to the public parameters alone.
 */
package com.miretix.okhttplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkhttpParamTest {

    @Test
    public void publicParamsRideOnEveryRequestAndUrlsJoinTheHost() {
        OkhttpParam.setHost("https://www.roamhost.example/");
        OkhttpParam.addPublicParam("os", "android");

        // addParams takes an int, which is read back as "60", and returns the request so calls
        // chain.
        OkhttpParam param = new OkhttpParam("/api/init").addParams("fps", 60);
        // The host ends in a slash and the path starts with one, yet the joined URL has a single
        // slash.
        assertEquals("https://www.roamhost.example/api/init", param.getUrl());
        HashMap<String, String> sent = OkhttpParam.getParams(String.class);
        assertEquals("android", sent.get("os"));
        assertEquals("60", sent.get("fps"));

        // a new plain request starts from the public params alone
        new OkhttpParam("users/userInfo");
        assertFalse(OkhttpParam.getParams(String.class).containsKey("fps"));
        assertEquals("https://www.roamhost.example/users/userInfo", new OkhttpParam("users/userInfo").getUrl());
        // absolute URLs keep their own host; formatted ones join it too
        assertEquals("https://www.playcloud.example/jyapi/getToken", new OkhttpParam("https://www.playcloud.example/jyapi/getToken").getUrl());
        // Format arguments are applied to the path, so "users/%d" with 5 becomes users/5 under the
        // host.
        assertEquals("https://www.roamhost.example/users/5", new OkhttpParam("users/%d", 5).getUrl());
    }
}
