/*
 * Launches MainActivity from a launcher intent with a StandInServer running. It runs the main
 * looper until the server has logged a request, then prints the loaded URL, the user agent and the
 * request log. It draws the decor view into target/launch.png and only then asserts the home page,
 * the user-agent token and the version POST, so the printout and the picture exist even when a
 * check fails.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.briteto.roamtool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The README's start command: App, then MainActivity from the launcher intent, with the servers' stand-in
 * running. It prints what the main page loaded and which requests reached the stand-in, and saves
 * target/launch.png, a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    /**
     * Started when JUnit builds the test instance, before the test method runs. The static stop in
     * tearDown ends it.
     */
    private final StandInServer server = StandInServer.start();

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void launcherOpensTheHomePage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls up to 30 times at 100 ms, about three seconds, and stops as soon as any request is
        // logged. Each round idles the main looper so that callbacks posted from replies get to
        // run.
        for (int i = 0; i < 30 && server.requests().isEmpty(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        WebView page = activity.findViewById(R.id.cwv_main);
        String loaded = Shadows.shadowOf(page).getLastLoadedUrl();
        System.out.println("Main page loaded: " + loaded);
        System.out.println("User agent: " + page.getSettings().getUserAgentString());
        System.out.println("Requests that reached the stand-in: " + server.requests());

        View screen = activity.getWindow().getDecorView();
        // Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero width or
        // height from a view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "launch.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("https://www.playcloud.example/wap/dist/#/contant/cloudgame/gameindex", loaded);
        assertTrue(page.getSettings().getUserAgentString().contains("PlayCloud/Android/1001009 1.1.9"));
        assertTrue(server.requests().contains("POST www.roamhost.example/api/version/retval"));
    }
}
