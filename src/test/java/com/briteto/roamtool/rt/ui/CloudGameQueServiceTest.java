/*
 * Runs CloudGameQueService under Robolectric against a StandInServer and records the QueEvent
 * posts it makes on the default EventBus. startQue posts a QUE_START command, and turnPrompt waits
 * for the view holding btn_right that the service adds through the WindowManager. Each test then
 * either clicks that button or fires the dialog's timeout task at once. The server is started
 * before the service and stopped after it, and the test registers on the bus before the service
 * starts.
 */
package com.briteto.roamtool.rt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.miretix.eventbus.QueCmd;
import com.miretix.eventbus.QueEvent;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.rt.dialog.QueDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * The game queue in the service: QueCmd START polls jyapi/playQueue on the servers' stand-in until it is the
 * user's turn, then asks over other apps (QueDialog); OK answers QueEvent SUCC, the 30 s timeout cancels the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudGameQueServiceTest {
    /**
     * A copy-on-write list lets the subscriber add events and waitFor read them from different
     * threads without locking.
     */
    private final List<QueEvent> events = new CopyOnWriteArrayList<>();
    private ServiceController<CloudGameQueService> service;
    private StandInServer standIn;

    @Subscribe
    public void onQueEvent(QueEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        standIn = StandInServer.start();
        EventBus.getDefault().register(this);
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(CloudGameQueService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        EventBus.getDefault().unregister(this);
        StandInServer.stop();
    }

    private void startQue(String userToken) {
        // Each test sets its own token before the queue starts.
        RtConstants.userToken = userToken;
        QueCmd cmd = new QueCmd();
        cmd.id = QueCmd.QUE_START;
        cmd.game_key = "star_racer";
        EventBus.getDefault().post(cmd);
        // These are checked straight after post, so they rely on the service handling QUE_START
        // before post returns.
        assertTrue(CloudGameQueService.isQue);
        assertEquals("star_racer", CloudGameQueService.game_key);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 s, idling the main looper each round so work the
        // service posts there runs; the last assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private View turnPrompt() throws InterruptedException {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        waitFor(() -> shadowWm.getViews().stream().anyMatch(v -> v.findViewById(R.id.btn_right) != null));
        return shadowWm.getViews().stream().filter(v -> v.findViewById(R.id.btn_right) != null).findFirst().get();
    }

    @Test
    public void turnComesAndOkStartsTheGame() throws Exception {
        startQue("que-user-ok");
        View prompt = turnPrompt();
        // The queue flag is already off once the turn prompt shows, before the user answers.
        assertFalse(CloudGameQueService.isQue);
        prompt.findViewById(R.id.btn_right).performClick();
        waitFor(() -> !events.isEmpty());
        assertEquals(QueEvent.QUE_EVENT_SUCC, events.get(0).id);
        assertTrue(CloudGameQueService.isQueSucc);
        assertTrue(standIn.requests().stream().anyMatch(r -> r.contains("jyapi/playQueue")));
    }

    @Test
    public void unansweredTurnTimesOutAndLeavesTheQueue() throws Exception {
        startQue("que-user-timeout");
        turnPrompt();
        Field task = QueDialog.class.getDeclaredField("timeoutTask");
        task.setAccessible(true);
        ((TimerTask) task.get(QueDialog.create(RuntimeEnvironment.getApplication()))).run();
        waitFor(() -> !events.isEmpty());
        assertEquals(QueEvent.QUE_EVENT_STOP, events.get(0).id);
        assertFalse(CloudGameQueService.isQueSucc);
        // The cancel request is sent asynchronously, so its arrival is waited for after the event.
        waitFor(() -> standIn.requests().stream().anyMatch(r -> r.contains("jyapi/cancelQueue")));
    }
}
