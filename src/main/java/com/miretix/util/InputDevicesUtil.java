/*
 * Classifies input devices by id and routes key events to a listener. A single lazily created
 * instance holds the system InputManager, the id stored as the mouse and a pending key code.
 * getInputDeviceType reads the InputManager and the stored mouse id. InputDevicesKeyEvent picks
 * its branch by whether the event's device id is in deviceIds, and carries pendingKeyCode from one
 * call to the next, so events must be passed in the order they arrive.
 */
package com.miretix.util;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class InputDevicesUtil {
    /**
     * These are the codes getInputDeviceType returns, though it only ever returns UNKNOW, MOUSE,
     * KEYBOARD_DPAD or GAME_PAD; deviceTypeToString maps each one to its name.
     */
    public static final int DEVICE_TYPE_UNKNOW = 0x2000;
    public static final int DEVICE_TYPE_MOUSE = 0x2001;
    public static final int DEVICE_TYPE_KEYBOARD_DPAD = 0x2002;
    public static final int DEVICE_TYPE_KEYBOARD_DPAD_JOYSTICK = 0x2003;
    public static final int DEVICE_TYPE_GAME_PAD = 0x2004;

    public static final int DEVICE_TYPE_REMOTE_CONTROL = 0x2005;

    private static InputDevicesUtil instance;
    private InputManager inputManager;

    private int defaultDeviceId = -999999;
    /**
     * Set to the R1 key code when R1 arrives from a listed non-alphabetic device, and reset to 0
     * by any key that reaches the end of InputDevicesKeyEvent.
     */
    private int pendingKeyCode;

    /**
     * Holds the id last passed to updateMouseDeviceId and keeps -999 until that is called.
     */
    int mouseDeviceId = -999;
    //匹配的设备ID列表, filled by getInputDeviceType
    private List deviceIds = new ArrayList();

    public static String deviceTypeToString(int type) {
        switch (type) {
            case DEVICE_TYPE_MOUSE:
                return "DEVICE_TYPE_MOUSE";

            case DEVICE_TYPE_KEYBOARD_DPAD:
                return "DEVICE_TYPE_KEYBOARD_DPAD";

            case DEVICE_TYPE_KEYBOARD_DPAD_JOYSTICK:
                return "DEVICE_TYPE_KEYBOARD_DPAD_JOYSTICK";

            case DEVICE_TYPE_GAME_PAD:
                return "DEVICE_TYPE_GAME_PAD";

            case DEVICE_TYPE_REMOTE_CONTROL:
                return "DEVICE_TYPE_REMOTE_CONTROL";
            default:
                return "unknown";
        }
    }

    /**
     * Only the first call's context is used; later contexts are ignored, and a null context leaves
     * inputManager unset.
     */
    public static InputDevicesUtil getService(Context context) {
        if (instance == null) {
            synchronized (InputDevicesUtil.class) {
                if (instance == null) {
                    instance = new InputDevicesUtil(context);
                }
            }
        }

        return instance;
    }

    private InputDevicesUtil(Context context) {
        if (context != null) {
            inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        }
    }

    private static boolean hasGamepadButtons(InputDevice dev) {
        // Both the SOURCE_GAMEPAD and SOURCE_CLASS_BUTTON bits must be present, because the masked
        // sources are compared with their union.
        final boolean hasGamepadButtons =
                ((dev.getSources()
                        & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_CLASS_BUTTON))
                        == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_CLASS_BUTTON));
        LogUtil.d("hasGamepadButtons:" + dev.getName() + "=" + hasGamepadButtons);
        return hasGamepadButtons;
    }

    private static boolean hasJoystickAxes(InputDevice dev) {
        LogUtil.d("hasJoystickAxes_SOURCE_JOYSTICK:" + dev.getName() + "=" + ((dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK));

        // A joystick source is not enough on its own: X and Y motion ranges must also exist,
        // looked up first under the joystick source and then under the gamepad source.
        boolean hasJoystickAxes =
                ((dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                        && getMotionRange(dev, MotionEvent.AXIS_X) != null
                        && getMotionRange(dev, MotionEvent.AXIS_Y) != null;
        LogUtil.d("hasJoystickAxes:" + dev.getName() + "=" + hasJoystickAxes);
        return hasJoystickAxes;
    }

    /**
     * Devices whose names match these fixed patterns are never classed as game pads, even when
     * they report joystick or gamepad sources. A null name excludes nothing.
     */
    private static boolean isIgnoredDevice(InputDevice dev) {
        // 按设备名称排除不参与手柄识别的设备
        return
                (dev.getName() != null && dev.getName().contains("SKYWORTH_0120"))
                || (dev.getName() != null && dev.getName().equals("uinput-fpc"))
                || (dev.getName() != null && dev.getName().equals("cec_input"))
                || (dev.getName() != null && dev.getName().startsWith("eventserver"))
                || (dev.getName() != null && (dev.getName().contains("Hi keyboard")))
                || (dev.getName() != null && dev.getName().contains("MCE IR"));
    }

    // 获取摇杆或手柄的轴范围
    private static InputDevice.MotionRange getMotionRange(
            InputDevice dev, int axis) {
        InputDevice.MotionRange range =
                dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        if (range == null) {
            range = dev.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
        }
        return range;
    }

    public boolean InputDevicesKeyEvent(int keyCode, KeyEvent event, boolean isConsume, OnKeyEventListener listener) {
        // Listed devices are split by keyboard type: alphabetic keyboards get Back and Esc
        // handling, others get the R1-then-Back exit. Every path returns true, so the caller
        // always sees the event as consumed.
        if (event.getDevice() != null && deviceIds.contains(event.getDevice().getId())) {
            if (event.getDevice().getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A Back down with repeat count 0 reports a short press and then falls through
                    // to onInputKeyEvent below. The down with repeat count 2 reports a long press
                    // and stops there. Other repeats and the up event only reach onInputKeyEvent.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        listener.onKeyBoardEscBackClick(false);
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 2) {
                        listener.onKeyBoardEscBackClick(true);
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    listener.onKeyBoardEscClick();
                }
            } else {
                // 先按R1再按返回键时退出
                if (keyCode == KeyEvent.KEYCODE_BACK && pendingKeyCode + KeyEvent.KEYCODE_BACK == 107) {
                    pendingKeyCode = 0;
                    listener.onEventExit();
                    return true;
                }

                // 记录R1键
                if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                    pendingKeyCode = keyCode;
                    listener.onInputKeyEvent(keyCode, event);
                    return true;
                }
            }
        } else {
            // For devices not in deviceIds, Back calls onEventExit on both down and up events, and
            // each of those also goes on to onInputKeyEvent below.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                listener.onEventExit();
            }
        }
        pendingKeyCode = 0;
        listener.onInputKeyEvent(keyCode, event);
        LogUtil.d("InputDevicesKeyEvent return false + ：" + keyCode);
        return true;

    }

    /**
     * 获取设备类型
     */
    public int getInputDeviceType(int deviceId) {
        // Checks run in order: game controller (unless its name is excluded), then the stored
        // mouse id, then a text match on the lower-cased device description, with KEYBOARD_DPAD as
        // the fallback. An id of -1 or an id with no device gives UNKNOW.
        int deviceType = DEVICE_TYPE_UNKNOW;
        if (deviceId == -1) {
            return deviceType;
        }

        LogUtil.d("deviceId:" + deviceId);

        // Needs inputManager, so getService must first have been called with a non-null context.
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (device == null) {
            return deviceType;
        }

        String deviceInfo = device.toString().toLowerCase();
        LogUtil.d("deviceInfo:" + deviceInfo);

        //游戏控制器
        if (isGameControllerDevice(device) && !isIgnoredDevice(device)) {
            deviceType = DEVICE_TYPE_GAME_PAD;
        } else if (mouseDeviceId == deviceId) {
            deviceType = DEVICE_TYPE_MOUSE;
        } else if (deviceInfo.contains("0x2002") && deviceInfo.contains("mouse")) {
            deviceType = DEVICE_TYPE_MOUSE;
        } else {
            deviceType = DEVICE_TYPE_KEYBOARD_DPAD;
        }
        // Game pads and alphabetic keyboards are the matched devices whose keys
        // InputDevicesKeyEvent routes; any other device's Back exits.
        if ((deviceType == DEVICE_TYPE_GAME_PAD || device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                && !deviceIds.contains(deviceId)) {
            deviceIds.add(deviceId);
        }
        return deviceType;
    }

    public boolean isGameControllerDevice(InputDevice device) {
        // A null device counts as a game controller.
        if (device == null) {
            return true;
        }
        LogUtil.d("isDevice:id=" + device.getId() + ",name=" + device.getName() + ",VendorId=" + device.getVendorId() + ",ProductId=" + device.getProductId());
        return hasJoystickAxes(device) || hasGamepadButtons(device);
    }

    /**
     * 更新鼠标设备ID
     */
    public void updateMouseDeviceId(int virtualDeviceId) {
        if (virtualDeviceId != mouseDeviceId) {
            mouseDeviceId = virtualDeviceId;
        }
    }

    public interface OnInputDevicesListener {
        void onInputDeviceAdded(int virtualDeviceId);

        void onInputDeviceChanged(int virtualDeviceId);

        void onInputDeviceRemoved(int virtualDeviceId);
    }

    /**
     * onInputKeyEvent receives almost every event, including ones that already triggered a short
     * Back or an Esc callback; only the long Back, the R1-then-Back exit and R1 itself return
     * early.
     */
    public interface OnKeyEventListener {
        void onEventExit();

        void onInputKeyEvent(int keyCode, KeyEvent event);

        void onKeyBoardEscBackClick(boolean isLongClick);

        void onKeyBoardEscClick();

    }
}
