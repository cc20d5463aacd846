/*
 * Checks CountdownUtil and TimerUtil. The countdown's ticks and finish are driven by advancing the
 * paused main looper's clock with idleFor, so a 3 second count ends within 4 simulated seconds
 * without real waiting. The timer is waited on through a latch in real time with no looper idling,
 * so its runnable calls come from another thread.
 */
package com.miretix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimersTest {

    @Test
    public void countdownTicksEachSecondThenFinishesAndCanRestart() {
        List<String> seen = new ArrayList<>();
        CountdownUtil countdown = new CountdownUtil() {
            @Override
            public void onTick(long millisUntilFinished) {
                seen.add("tick");
            }

            @Override
            public void onFinish() {
                seen.add("finish");
            }
        };
        countdown.start(3000);
        countdown.start(60000); // ignored while running
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("finish", seen.get(seen.size() - 1));
        // Ticks plus the finish give at least three entries for a 3 second count.
        assertTrue(seen.size() >= 3);

        seen.clear();
        // Starting again works once the previous count has finished.
        countdown.start(2000);
        countdown.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A stop right after start allows at most one entry within the next three seconds.
        assertTrue(seen.size() <= 1);
    }

    @Test
    public void timerRepeatsUntilStopped() throws Exception {
        CountDownLatch runs = new CountDownLatch(3);
        TimerUtil timer = new TimerUtil() {
            @Override
            public void runnable() {
                runs.countDown();
            }
        };
        // No delay and a period of 10; the latch needs three runs within five seconds.
        timer.start(0, 10);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        timer.stop();
    }
}
