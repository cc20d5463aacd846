/*
 * Builds synthetic Android input events from the on-screen controls and gives them to the
 * WhaleCloud engine. Keys go as KeyEvents and both sticks as one joystick MotionEvent. Mouse
 * buttons and the touch panel both use the single cgKeyMouseTouchListener, so they share one
 * cursor position and one button mask.
 */
package com.briteto.roamtool.rt.handler;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briteto.jyengine.WhaleCloud;
import com.briteto.roamtool.handler.CustomLayoutUtil;

/**
 * The layout helper of the cloud game: the controls' keys, sticks and mouse go to WhaleCloud.
 */
public class cgCustomLayoutUtil extends CustomLayoutUtil {

    public cgCustomLayoutUtil(Activity activity, FrameLayout flyLayoutContainer, FrameLayout flyTouchPanel, ImageView ivMouseIcon) {
        super(activity, flyLayoutContainer, flyTouchPanel, ivMouseIcon);
    }

    @Override
    protected void sendKey(int keyCode, boolean down) {
        long now = SystemClock.uptimeMillis();
        // The source is chosen by key code, so KEYCODE_BUTTON_A is sent as a gamepad key and
        // KEYCODE_W as a keyboard key.
        int source = KeyEvent.isGamepadButton(keyCode) ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
        // Down time and event time are both now, with repeat count 0 and no meta state.
        KeyEvent event = new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source);
        WhaleCloud.getInstance().handleKeyEvent(keyCode, event, down);
    }

    /**
     * The engine takes both sticks in one event.
     */
    @Override
    protected void sendSticks(float leftX, float leftY, float rightX, float rightY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Left stick on X/Y and right stick on Z/RZ, all in one pointer.
        coords[0].setAxisValue(MotionEvent.AXIS_X, leftX);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, leftY);
        coords[0].setAxisValue(MotionEvent.AXIS_Z, rightX);
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, rightY);
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0,
                1f, 1f, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        WhaleCloud.getInstance().dispatchGenericMotionEvent(event);
        // The event goes back to the pool right after dispatch, so it is valid only during the
        // call.
        event.recycle();
    }

    @Override
    protected void sendMouseButton(int button, boolean down) {
        cgKeyMouseTouchListener.getInstance().sendMouseButton(button, down);
    }

    @Override
    protected View.OnTouchListener getMousePanelListener() {
        return cgKeyMouseTouchListener.getInstance();
    }
}
