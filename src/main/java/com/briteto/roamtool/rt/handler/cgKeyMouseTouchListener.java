package com.briteto.roamtool.rt.handler;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.briteto.jyengine.WhaleCloud;
import com.briteto.roamtool.handler.ControllerProtocol;
import com.briteto.roamtool.handler.KeyMouseTouchListener;
import com.miretix.util.MainHandler;

/**
 * Turns touches on the game's touch panel into a mouse for the cloud game. In touchpad mode a
 * drag moves the cursor by the finger's travel times the mouse sensitivity and a tap clicks where
 * the cursor is; in tap mode the cursor jumps to the finger, which presses the left button until
 * it lifts. The overlay image (KeyMouseTouchListener) follows the cursor, set back by the hot spot
 * the game gave.
 */
public class cgKeyMouseTouchListener extends KeyMouseTouchListener {
    private static final long TAP_TIME = 200;
    private static final float TAP_SLOP = 10;
    private static final long TAP_RELEASE_DELAY = 50;

    private static cgKeyMouseTouchListener instance;

    private boolean isTouchpadMode = true;
    private float lastX, lastY, downX, downY;
    private long downTime;

    private cgKeyMouseTouchListener() {
    }

    public static synchronized cgKeyMouseTouchListener getInstance() {
        if (instance == null) {
            instance = new cgKeyMouseTouchListener();
        }
        return instance;
    }

    /**
     * Selected is touchpad mode, otherwise tap mode. The anchor, the on-screen left mouse button,
     * is only needed to click in touchpad mode.
     */
    public void setModelChangedListener(View anchor, boolean selected) {
        isTouchpadMode = selected;
        if (anchor != null) {
            anchor.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A mouse button pressed or released where the cursor is.
     */
    @Override
    protected void sendButtons(boolean down) {
        send(down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mouseX < 0) {
            mouseX = view.getWidth() / 2f;
            mouseY = view.getHeight() / 2f;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                downX = lastX = x;
                downY = lastY = y;
                if (!isTouchpadMode) {
                    moveTo(view, x, y);
                    sendMouseButton(MotionEvent.BUTTON_PRIMARY, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchpadMode) {
                    float delicacy = ControllerProtocol.getMouseDelicacy();
                    moveTo(view, mouseX + (x - lastX) * delicacy, mouseY + (y - lastY) * delicacy);
                } else {
                    moveTo(view, x, y);
                }
                lastX = x;
                lastY = y;
                send(buttons == 0 ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_MOVE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isTouchpadMode) {
                    sendMouseButton(MotionEvent.BUTTON_PRIMARY, false);
                } else if (event.getEventTime() - downTime < TAP_TIME
                        && Math.abs(x - downX) < TAP_SLOP && Math.abs(y - downY) < TAP_SLOP) {
                    sendMouseButton(MotionEvent.BUTTON_PRIMARY, true);
                    // the engine replaces a button packet it has not sent yet, so the release waits
                    MainHandler.getInstance().postDelayed(() -> sendMouseButton(MotionEvent.BUTTON_PRIMARY, false), TAP_RELEASE_DELAY);
                }
                break;
        }
        return true;
    }

    private void moveTo(View view, float x, float y) {
        mouseX = Math.max(0, Math.min(view.getWidth(), x));
        mouseY = Math.max(0, Math.min(view.getHeight(), y));
        moveIcon();
    }

    private void send(int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = Math.max(mouseX, 0);
        coords[0].y = Math.max(mouseY, 0);
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, properties, coords, 0, buttons,
                1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        WhaleCloud.getInstance().dispatchGenericMotionEvent(event);
        event.recycle();
    }
}
