/*
 * Checks how InputDevicesUtil classes input devices by id and how it routes Back and other keys to
 * an OnKeyEventListener by the device that sent them. Devices are faked through Robolectric's
 * shadow InputManager, with id, sources and keyboard type set by reflection. The expected list at
 * the end records the listener calls across four key events in order.
 */
package com.miretix.util;

import static com.miretix.util.InputDevicesUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputDevicesUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * makeInputDeviceNamed fixes only the name, so id and sources are written into the device's
     * fields before it is registered where lookups by id find it.
     */
    private InputDevice plugIn(int id, String name, int sources) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(device, "mId", id);
        ReflectionHelpers.setField(device, "mSources", sources);
        ((ShadowInputManager) Shadow.extract(app.getSystemService(InputManager.class))).addInputDevice(device);
        return device;
    }

    @Test
    public void devicesAreClassedAndBackExitsByDevice() {
        int padSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_CLASS_BUTTON;
        InputDevice pad = plugIn(5, "Xbox Wireless Controller", padSources);
        // Same sources as the pad but a different name, and it is classed as keyboard/D-pad, so
        // the class depends on the name as well as the sources.
        plugIn(6, "cec_input", padSources);
        plugIn(7, "USB Optical Mouse", InputDevice.SOURCE_MOUSE);
        InputDevice keyboard = plugIn(8, "AT Keyboard", InputDevice.SOURCE_KEYBOARD);
        // With the alphabetic keyboard type it is classed as keyboard/D-pad.
        ReflectionHelpers.setField(keyboard, "mKeyboardType", InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        InputDevicesUtil util = InputDevicesUtil.getService(app);
        assertEquals(DEVICE_TYPE_GAME_PAD, util.getInputDeviceType(5));
        assertEquals(DEVICE_TYPE_KEYBOARD_DPAD, util.getInputDeviceType(6));
        assertEquals(DEVICE_TYPE_MOUSE, util.getInputDeviceType(7));
        assertEquals(DEVICE_TYPE_KEYBOARD_DPAD, util.getInputDeviceType(8));
        // An id of -1 and an id never registered both come back unknown.
        assertEquals(DEVICE_TYPE_UNKNOW, util.getInputDeviceType(-1));
        assertEquals(DEVICE_TYPE_UNKNOW, util.getInputDeviceType(99));
        // After this call device 8, the keyboard, counts as a mouse.
        util.updateMouseDeviceId(8);
        assertEquals(DEVICE_TYPE_MOUSE, util.getInputDeviceType(8));

        List<String> seen = new ArrayList<>();
        OnKeyEventListener listener = new OnKeyEventListener() {
            public void onEventExit() { seen.add("exit"); }
            public void onInputKeyEvent(int keyCode, KeyEvent event) { seen.add("key " + keyCode); }
            public void onKeyBoardEscBackClick(boolean isLongClick) { seen.add("esc-back"); }
            public void onKeyBoardEscClick() { seen.add("esc"); }
        };
        // Arguments are down time, event time, action, key code, repeat, meta state, device id 8
        // and scan code.
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 8, 0);
        KeyEvent r1 = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0, 0, 5, 0);
        // The shadow sets what getDevice returns for the event, apart from the device id it was
        // built with.
        Shadows.shadowOf(back).setDevice(keyboard);
        Shadows.shadowOf(r1).setDevice(pad);
        // Both calls return true, reporting the key as handled.
        assertTrue(util.InputDevicesKeyEvent(KeyEvent.KEYCODE_BACK, back, false, listener));
        assertTrue(util.InputDevicesKeyEvent(KeyEvent.KEYCODE_BUTTON_R1, r1, false, listener));
        // a pad's Back exits only after R1; an unmatched device's Back exits at once
        Shadows.shadowOf(back).setDevice(pad);
        util.InputDevicesKeyEvent(KeyEvent.KEYCODE_BACK, back, false, listener);
        // Device 7, the mouse, looked up by id.
        Shadows.shadowOf(back).setDevice(InputDevice.getDevice(7));
        util.InputDevicesKeyEvent(KeyEvent.KEYCODE_BACK, back, false, listener);
        // Key code 4 is Back and 103 is R1; this is the full sequence of listener calls across the
        // four events.
        assertEquals(Arrays.asList("esc-back", "key 4", "key 103", "exit", "exit", "key 4"), seen);
    }
}
