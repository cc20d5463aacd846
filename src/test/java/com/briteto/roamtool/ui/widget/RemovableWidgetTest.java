/*
 * Drives a removable stick inside a FrameLayout with synthetic touch events and records the
 * listener's callbacks in two lists. The stages run in a fixed order, and each one depends on the
 * state the previous one left behind. The drag sets the margins, the tap opens the zoom dialog
 * that the next assertions read from, and the final press removes the stick from its parent. The
 * main looper is idled between stages so that posted work has run before anything is checked.
 */
package com.briteto.roamtool.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.briteto.roamtool.R;
import com.briteto.roamtool.ui.widget.interfaces.OnDispatchTouchListener;
import com.briteto.roamtool.ui.widget.interfaces.ViewData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A removable stick in an edited layout is moved, zoomed, faded and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemovableWidgetTest {

    @Test
    public void dragTapZoomFadeAndDelete() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        BaseRemovableRockerView stick = new BaseRemovableRockerView(activity);
        // The fixed 200 x 200 size is what puts the delete badge near (198, 2) later and gives the
        // 200 + 5 = 205 width after one zoom step.
        container.addView(stick, new FrameLayout.LayoutParams(200, 200));
        // changes receives every ViewData passed to changeFinish; deleted receives every view
        // passed to delete.
        List<ViewData> changes = new ArrayList<>();
        List<View> deleted = new ArrayList<>();
        stick.setOnDispatchTouchListener(new OnDispatchTouchListener() {
            @Override
            public void delete(View view) {
                deleted.add(view);
            }

            @Override
            public void changeFinish(ViewData viewData) {
                changes.add(viewData);
            }
        });
        // Editing and deletion are both switched on before any touch, so the gestures below go
        // through the stick's edit-mode handling.
        stick.enableRemovable(true);
        stick.setEnableDelete(true);
        // Under Robolectric, posted main-thread work runs only when the looper is idled, so this
        // settles the setup first.
        shadowOf(Looper.getMainLooper()).idle();

        // drag by (50, 30): the new place is kept as margins and reported
        touch(stick, MotionEvent.ACTION_DOWN, 10, 10);
        // The move is (60 - 10, 40 - 10) = (50, 30) from the press, and the margins start at 0,
        // which gives leftMargin 50 and topMargin 30.
        touch(stick, MotionEvent.ACTION_MOVE, 60, 40);
        touch(stick, MotionEvent.ACTION_UP, 60, 40);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stick.getLayoutParams();
        assertEquals(50, lp.leftMargin);
        assertEquals(30, lp.topMargin);
        // The last reported ViewData is the one sent on release, and it carries the same left of
        // 50.
        assertEquals(50, changes.get(changes.size() - 1).getLeft());

        // a tap opens the zoom dialog: one step in grows it by 5 px, 30 on the seek bar fades it
        touch(stick, MotionEvent.ACTION_DOWN, 20, 100);
        // A press and release at the same point with no move in between is treated as a tap, not a
        // drag.
        touch(stick, MotionEvent.ACTION_UP, 20, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the zoom dialog that the tap just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_zoom_in).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sb_view_alpha)).setProgress(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(205, stick.getLayoutParams().width);
        assertEquals(1, stick.getViewData().getZoomMultiple());
        // A seek bar progress of 30 gives an alpha of 0.7, which is 1 - 30/100, both on the view
        // and in its ViewData.
        assertEquals(0.7f, stick.getAlpha(), 0.001f);
        assertEquals(0.7f, stick.getViewData().getAlpha(), 0.001f);

        // a press on the badge in the top-right corner deletes it
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() - 2, 2);
        assertSame(stick, deleted.get(0));
        assertNull(stick.getParent());
    }

    /**
     * Builds an event with zero down and event times and no meta state, sends it through the
     * view's normal dispatch, then recycles it back to the pool.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
