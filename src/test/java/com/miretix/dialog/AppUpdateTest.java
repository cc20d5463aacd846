/*
 * Drives AppUpdateDialog against a local server that serves a few fake APK bytes. Each test shows
 * the dialog, checks its cancel label, presses confirm and then waits until an activity has been
 * started or a toast has appeared. With a matching MD5, an install intent through the app's file
 * provider is started and the file stays in the external cache. With a wrong MD5 the file is gone,
 * a toast says so and a forced dialog stays open.
 */
package com.miretix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.miretix.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateTest {
    /**
     * The content only matters through its MD5 and its length, which the server sends as the
     * content length.
     */
    private static final byte[] APK = "PK new apk".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private Activity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(APK);
            }
        });
        server.start();
        // The port is read only after start, once the system has assigned it.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // a fresh OkhttpRequest for later tests: this one keeps its status check and download interceptor
        Field instance = com.miretix.okhttplib.OkhttpRequest.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void confirmDownloadsChecksMd5AndInstalls() throws Exception {
        confirmUpdate(false, md5(APK));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue(new File(activity.getExternalCacheDir(), "apk/RoamTool.apk").isFile());
    }

    @Test
    public void md5MismatchDeletesTheApkAndSaysSo() throws Exception {
        // a forced update that fails leaves its prompt
        assertTrue(confirmUpdate(true, "00000000000000000000000000000000").isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalCacheDir(), "apk/RoamTool.apk").exists());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.text_95), toast.getText().toString());
    }

    private AppUpdateDialog confirmUpdate(boolean force, String md5) throws InterruptedException {
        AppUpdateDialog dialog = AppUpdateDialog.create(activity, 0, 0);
        dialog.show(force, 1001009, 1001010, "Bug fixes", url, md5);
        assertTrue(dialog.isShowing());
        // The cancel button reads text_93 for a forced update and text_94 otherwise.
        assertEquals(activity.getString(force ? R.string.text_93 : R.string.text_94), ((TextView) dialog.findViewById(com.briteto.roamtool.R.id.tv_cancel)).getText().toString());
        dialog.findViewById(com.briteto.roamtool.R.id.tv_confirm).performClick();
        // After confirm, a forced dialog stays open and an optional one closes.
        assertEquals(force, dialog.isShowing());
        // Waits at most 10 s; peekNextStartedActivity leaves the intent queued, so the tests can
        // still take it with getNextStartedActivity.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (shadowOf(activity).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return dialog;
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32 hex
        // digits with leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
