/*
 * Lays out a 300 x 300 RockerView without waiting for a frame, drags its knob and checks the
 * listener's reports. Offsets are divided by the knob's 100 px of travel, capped at 1, and reset
 * to zero on release.
 */
package com.miretix.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The on-screen stick under the layouts' BaseRemovableRockerView. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RockerViewTest {

    @Test
    public void dragReportsClampedStickOffsetAndReleaseRecentres() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RockerView rocker = new RockerView(activity, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(rocker, new FrameLayout.LayoutParams(300, 300));
        activity.setContentView(root);
        // Measuring and laying out by hand gives the rocker its 300 x 300 bounds at once, so its
        // centre sits at (150, 150) before the first touch.
        root.measure(0, 0);
        root.layout(0, 0, 300, 300);
        List<String> reports = new ArrayList<>();
        // Two decimals keep float rounding out of the comparison.
        rocker.setOnRockerListener((view, x, y) -> reports.add(String.format("%.2f,%.2f", x, y)));

        rocker.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 150));
        // This is 50 px above the centre, so -50 / 100 gives -0.50; upward is negative.
        rocker.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 100));
        // This is 300 px right of the centre, three times the travel, so the report is capped at
        // 1.00.
        rocker.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 450, 150));
        rocker.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 450, 150));

        // the knob travels 150 - 50 = 100 px from the centre at most
        assertEquals(List.of("0.00,0.00", "0.00,-0.50", "1.00,0.00", "0.00,0.00"), reports);
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
