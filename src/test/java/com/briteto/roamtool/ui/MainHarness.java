/*
 * Shared fixture for the MainActivity tests. Each instance starts a StandInServer, records how
 * many requests it has already logged, and clears static sign-in, game-mode and queue state along
 * with tracked activities, so that tests do not leak into each other. launch builds MainActivity
 * and keeps its controller, which web, page, lastUrl and started then read. Static helpers cover
 * preferences, toasts, shown dialogs and a polling loop that advances the main looper's clock
 * while real time passes for replies on other threads.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.miretix.util.SPUtil;
import com.briteto.roamtool.JavaScriptMethod;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.manager.RtActivityManager;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.ui.CloudGameQueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * MainActivity started as the launcher starts it, with the servers' stand-in running.
 */
class MainHarness {
    final StandInServer standIn = StandInServer.start();
    /**
     * Entries logged before this count belong to earlier work; requested searches only from mark
     * onwards.
     */
    final int mark = standIn.requests().size();
    ActivityController<MainActivity> controller;

    MainHarness() {
        RtConstants.userToken = "";
        RtConstants.userTokenOld = "";
        RtConstants.gameMode = "";
        CloudGameQueService.isQue = false;
        CloudGameQueService.isQueSucc = false;
        CloudGameConfig.as_sc_id = 0;
        CloudGameConfig.gameString = null;
        // Closes screens left open in RtActivityManager so the new test cannot find them.
        RtActivityManager.get().finishAllActivities();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void sp(String key, Object value) {
        SPUtil.setSP(app(), key, value);
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity launch(Intent intent) {
        // setup runs the activity through create to visible, then idle drains the work it posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    void close() {
        if (controller != null) {
            // Moves through pause, stop and destroy in lifecycle order. Clearing controller makes
            // a second close do nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Closes the screen and stops the stand-in (each test gets a fresh one).
     */
    void finish() {
        close();
        StandInServer.stop();
    }

    WebView web() {
        return controller.get().findViewById(R.id.cwv_main);
    }

    /**
     * The page's interactObj, as the page calls it.
     */
    JavaScriptMethod page() {
        return (JavaScriptMethod) shadowOf(web()).getJavascriptInterface("interactObj");
    }

    String lastUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    boolean requested(String path) {
        List<String> all = standIn.requests();
        // Matches by substring, so api/init also matches any longer logged entry that contains it.
        return all.subList(mark, all.size()).stream().anyMatch(r -> r.contains(path));
    }

    static String toast() {
        // Idles first so that a toast posted to the main looper has been shown. The text is read
        // from the toast's view cast to TextView.
        idle();
        return ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * The next activity started from this one whose class is cls, skipping others (e.g. the overlay permission screen).
     */
    Intent started(Class<?> cls) {
        Intent i;
        // Each call uses up one queued start, so intents skipped here are gone for later calls.
        // When the queue runs out, the assertion fails.
        while ((i = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getName() + " not started");
    }

    /**
     * The last shown dialog of this class, or null.
     */
    static <T> T shown(Class<T> cls) {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searches from newest to oldest, so the most recently shown match wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (cls.isInstance(dialogs.get(i))) {
                return cls.cast(dialogs.get(i));
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Fails the test if the condition is still false after about ten seconds.
        assertTrue(poll(10000, done));
    }

    static boolean poll(long millis, BooleanSupplier done) {
        // millis/100 sets the number of rounds: 10000 gives 100 and 2000 gives 20. Each round
        // moves the looper clock 100 ms, running due delayed tasks, then sleeps 100 ms of real
        // time for other threads. The loop stops early once done is true, and a final idle and
        // check decide the result.
        for (int i = 0; i < millis / 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        return done.getAsBoolean();
    }
}
