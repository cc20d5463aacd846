/*
 * Checks how PhysicsMouseListener turns mouse events on a view into click codes and motion
 * reports. Events are built with a mouse source, a chosen tool type and button state, a relative x
 * axis and a vertical scroll axis, then sent through the view's touch or generic motion dispatch
 * once setListener has attached the listener. The callback records click codes as integers and
 * motion as text, and the expected lists show which events are reported and in what order.
 */
package com.miretix.myinterface;

import static com.miretix.myinterface.PhysicsMouseListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.InputDevice;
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
public class PhysicsMouseListenerTest {
    /**
     * Holds boxed click codes and motion strings in arrival order.
     */
    private final List<Object> seen = new ArrayList<>();
    private final View view = new View(RuntimeEnvironment.getApplication());
    private final PhysicsMouseListener mouse = new PhysicsMouseListener();

    /**
     * One pointer with the given tool type; AXIS_RELATIVE_X carries the per-event movement that
     * arrives as dx, and AXIS_VSCROLL the wheel step.
     */
    static MotionEvent event(int action, int tool, int buttons, float x, float y, float dx, float vscroll) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = tool;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.setAxisValue(MotionEvent.AXIS_RELATIVE_X, dx);
        c.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    static MotionEvent mouse(int action, int buttons) {
        // Fixed position 10,20 with a relative move of 3 and no scroll.
        return event(action, MotionEvent.TOOL_TYPE_MOUSE, buttons, 10, 20, 3, 0);
    }

    private void listen() {
        // true attaches the listener to the view; the second test passes false to turn it off.
        mouse.setListener(view, true);
        mouse.setOnPhysicsMouseListener(new OnPhysicsMouseListener() {
            public boolean onMouseClick(int clickType) {
                // List.add returns true here, so each report answers as handled.
                return seen.add(clickType);
            }

            public boolean onMouseMotion(View v, MotionEvent e, float x, float y, float dx, float dy) {
                return seen.add(x + "," + y + " d" + dx);
            }
        });
    }

    @Test
    public void buttonsWheelAndMovesOfAMouseBecomeCodes() {
        listen();
        // A press with the primary button yields LEFT_DOWN and the buttonless release after it
        // LEFT_UP; the tertiary pair below gives the middle codes the same way.
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY));
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, 0));
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_TERTIARY));
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, 0));
        // A hover move holding the back button is expected as RIGHT_DOWN, and the first buttonless
        // hover after it as RIGHT_UP.
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_BACK));
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 0));
        // Only this second buttonless hover comes back as motion, "10.0,20.0 d3.0", with dx taken
        // from the relative axis.
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 0));
        // A wheel step of +1 is expected as SCROLL_UP, and the -1 step after it as SCROLL_DOWN.
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, MotionEvent.TOOL_TYPE_MOUSE, 0, 0, 0, 0, 1));
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, MotionEvent.TOOL_TYPE_MOUSE, 0, 0, 0, 0, -1));
        assertEquals(Arrays.asList(CLICK_TYPE_LEFT_DOWN, CLICK_TYPE_LEFT_UP, CLICK_TYPE_MIDDLE_DOWN,
                CLICK_TYPE_MIDDLE_UP, CLICK_TYPE_RIGHT_DOWN, CLICK_TYPE_RIGHT_UP, "10.0,20.0 d3.0",
                CLICK_TYPE_SCROLL_UP, CLICK_TYPE_SCROLL_DOWN), seen);
    }

    @Test
    public void fingersChordsAndADisabledViewReportNothing() {
        listen();
        // A finger tool reports nothing and the dispatch returns false, so the event is not
        // consumed.
        assertFalse(view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER,
                0, 10, 20, 0, 0)));
        // a press with two buttons held is no click, and its release matches no press
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY));
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, 0));
        // After detaching, even a plain primary press reports nothing.
        mouse.setListener(view, false);
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY));
        assertEquals(Arrays.asList(), seen);
    }
}
