/*
 * Lays a VirtualButtonView out at exactly 600 x 600 and checks that its four face buttons form a
 * diamond. Y sits at the top centre, X and B flank Y's column in the middle row, and A sits under
 * B's row. It then registers one touch listener on A and Y and checks that a press inside A
 * reaches only A.
 */
package com.briteto.roamtool.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualButtonViewTest {

    @Test
    public void faceButtonsSitInADiamondAndReportTouches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualButtonView pad = new VirtualButtonView(activity);
        // EXACTLY in both dimensions fixes the pad at 600 x 600 whatever its children ask for, so
        // the centre is at x = 300.
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        pad.measure(spec, spec);
        pad.layout(0, 0, 600, 600);
        View a = pad.findViewById(VirtualButtonView.ID_BTN_A);
        View b = pad.findViewById(VirtualButtonView.ID_BTN_B);
        View x = pad.findViewById(VirtualButtonView.ID_BTN_X);
        View y = pad.findViewById(VirtualButtonView.ID_BTN_Y);
        assertEquals(0, y.getTop());
        assertEquals(300, (y.getLeft() + y.getRight()) / 2);
        // X ends where Y's column starts, B starts where it ends, and both begin at Y's bottom
        // edge.
        assertEquals(y.getLeft(), x.getRight());
        assertEquals(y.getRight(), b.getLeft());
        assertEquals(y.getBottom(), x.getTop());
        assertEquals(y.getBottom(), b.getTop());
        // A starts at B's bottom and shares Y's left edge, so it sits in the centre column below
        // the middle row.
        assertEquals(b.getBottom(), a.getTop());
        assertEquals(y.getLeft(), a.getLeft());

        List<CharSequence> pressed = new ArrayList<>();
        // The listener logs each button's text and returns the result of List.add, which is always
        // true, so every touch counts as handled; the cast relies on the buttons being TextViews.
        View.OnTouchListener listener = (v, e) -> pressed.add(((TextView) v).getText());
        pad.setOnTouch(VirtualButtonView.ID_BTN_A, listener);
        pad.setOnTouch(VirtualButtonView.ID_BTN_Y, listener);
        // The press lands 5 px inside A's top-left corner, so Y's listener stays silent and the
        // log is just [A].
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                a.getLeft() + 5, a.getTop() + 5, 0));
        assertEquals("[A]", pressed.toString());
    }
}
