/*
 * Checks how GoogleUtil routes login results to listeners: each Login call registers a listener,
 * and the notify methods deliver a result to whichever one is pending. Every listener records its
 * calls in seen, so the final list shows who heard what and in which order.
 */
package com.briteto.roamtool.googleapi;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleUtilTest {
    private final List<String> seen = new ArrayList<>();

    private GoogleUtil.OnGoogleListener listener(String name) {
        return new GoogleUtil.OnGoogleListener() {
            public void onSucc(String id, String idToken) { seen.add(name + " ok " + id + " " + idToken); }
            public void onFail() { seen.add(name + " fail"); }
        };
    }

    @Test
    public void onlyTheLatestPendingLoginHearsTheResultAndOnlyOnce() {
        Application app = RuntimeEnvironment.getApplication();
        GoogleUtil.Login(app, listener("first"));
        GoogleUtil.Login(app, listener("second"));
        GoogleUtil.notifyLoginSuccess("1001", "token");
        GoogleUtil.notifyLoginFail();
        GoogleUtil.Login(app, listener("third"));
        GoogleUtil.notifyLoginFail();
        // first is replaced by second before any result arrives, second hears the success but not
        // the failure that follows, and third gets only its own failure.
        assertEquals("[second ok 1001 token, third fail]", seen.toString());
    }
}
