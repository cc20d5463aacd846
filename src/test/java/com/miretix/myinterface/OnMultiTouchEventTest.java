/*
 * Feeds hand-built MotionEvents straight into an OnMultiTouchEvent and records each callback as
 * its action code and position cut to whole pixels, so each test's expected list traces how
 * touches are mapped. Without slide mode a held first finger reports its raw position, while a
 * second finger's report stays within the screen width; lifting the first finger ends the
 * two-finger reports. In slide mode each gesture starts from where the last one left off and moves
 * by the finger's change, held within the screen width. The mode is read through isTouchSlideMode
 * from a field each test can set before touching.
 */
package com.miretix.myinterface;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnMultiTouchEventTest {
    /**
     * Entries look like "2:80,90" for an action code and position, or "two:x,y" for a two-finger
     * report.
     */
    private final List<String> seen = new ArrayList<>();
    private final View view = new View(RuntimeEnvironment.getApplication());
    /**
     * The screen width, used as the limit the reported values are held to.
     */
    private final int width = view.getResources().getDisplayMetrics().widthPixels;
    private boolean slide;
    private final OnMultiTouchEvent touch = new OnMultiTouchEvent() {
        public boolean isTouchSlideMode() {
            // Read on each call, so setting the field switches mode for the gestures that follow.
            return slide;
        }

        public void onSingleFinger(View v, MotionEvent e, float x, float y, float dx, float dy, float mx, float my) {
            seen.add(e.getActionMasked() + ":" + (int) x + "," + (int) y);
        }

        public void onDoubleFinger(View v, MotionEvent e, float x, float y, float dx, float dy, float mx, float my) {
            seen.add("two:" + (int) x + "," + (int) y);
        }
    };

    /**
     * Takes coordinates as x,y pairs, one per pointer, with ids 0, 1 and so on, and hands the
     * event directly to onTouch without view dispatch.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pressure and size are 1, with no meta or button state; times are 0 since only positions
        // matter here.
        touch.onTouch(view, MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void firstFingerFollowsTouchSecondIsClampedAndLiftingTheFirstEndsTheGesture() {
        // The down reports 0,0 and the move after it reports the raw point 80,90, as the expected
        // list shows.
        touch(MotionEvent.ACTION_DOWN, 40, 60);
        touch(MotionEvent.ACTION_MOVE, 80, 90);
        // The index bits name pointer 1 as the new finger; this event yields a "two:0,0" report
        // and then the first finger's report under code 5.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 90, 200, 200);
        // The second finger moves from 200,200 to 230+width,150, and its expected report is
        // width,0, each value held inside the range.
        touch(MotionEvent.ACTION_MOVE, 80, 90, 230 + width, 150);
        // With no index bits set, the pointer going up is index 0.
        touch(MotionEvent.ACTION_POINTER_UP, 80, 90, 230, 150); // first finger lifts
        // The remaining finger's move is expected as "1:230,150": its raw position, and no
        // two-finger report.
        touch(MotionEvent.ACTION_MOVE, 230, 150);
        assertEquals(Arrays.asList("0:0,0", "2:80,90", "two:0,0", "5:80,90", "two:" + width + ",0",
                "2:80,90", "1:80,90", "1:230,150"), seen);
    }

    @Test
    public void slideModeCarriesTheBaseAcrossGesturesWithinTheScreen() {
        slide = true;
        // The down at 100,100 and the move to 150,120 report 50,20, the change from the down
        // point.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 120);
        touch(MotionEvent.ACTION_UP, 150, 120);
        // The new gesture starts from the carried base 50,20, so the move to 30,5, a change of
        // 20,-5, reports 70,15.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 30, 5);
        // x would pass 2*width, so it is held at width while y stays at 15.
        touch(MotionEvent.ACTION_MOVE, 10 + 2 * width, 5);
        assertEquals(Arrays.asList("0:0,0", "2:50,20", "1:50,20", "0:50,20", "2:70,15",
                "2:" + width + ",15"), seen);
    }
}
