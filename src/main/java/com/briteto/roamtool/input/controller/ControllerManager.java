/*
 * Decides whether an Android InputDevice should be treated as a game controller. isController runs
 * its checks in a fixed order. An allow list that matches on name and ids wins first. Then
 * built-in and configured name keywords reject, then a vendor/product deny list rejects. Only
 * after that are the device's reported sources and joystick axes examined. The configurable
 * keyword list is shared static state: setHandleBlackList replaces it and isInBlackList reads it
 * under the same lock, so updates and lookups may come from different threads.
 */
package com.briteto.roamtool.input.controller;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.miretix.util.LogUtil;

import java.util.ArrayList;

public class ControllerManager {
    /**
     * Allow list: an entry matches only when its name is a substring of the device name and both
     * the vendor and product ids are equal.
     */
    static ArrayList<HandleList> whiteList = new ArrayList<HandleList>() {{
        add(new HandleList("BM763RF24G", 6473, 1026));
    }};

    /**
     * Deny list matched on vendor and product id alone; the name string of each entry is never
     * compared.
     */
    static ArrayList<HandleList> blackListVendor = new ArrayList<HandleList>() {{
        add(new HandleList("深圳讯飞互动 深圳讯飞互动出品 仿冒必究", 1046, 1538));
    }};



    public static ArrayList<HandleBlack> handleBlackList = new ArrayList<>();
    private static Object handleBlackListLock = new Object();

    /**
     * Copies the elements into the existing static list rather than keeping the argument, so later
     * changes to the caller's list have no effect. The argument must be non-null, since addAll
     * throws on null.
     */
    public static void setHandleBlackList(ArrayList<HandleBlack> handleBlackList) {
        synchronized (handleBlackListLock) {
           ControllerManager.handleBlackList.clear();
           ControllerManager.handleBlackList.addAll(handleBlackList);
        }
    }

    /**
     * Order matters: a device in the allow list returns true even if its name contains a blocked
     * keyword. A null device is rejected before any list is consulted.
     */
    public static boolean isController(InputDevice device) {
        if (device == null) {
            return false;
        }
        if (isInWhiteList(device)){
            return true;
        }
        if (isInBlackList(device)) {
            return false;
        } else {
            if (isInBlackListVendor(device)) {
                return false;
            }
            if (isGameControllerDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device with a null name is never blocked. The built-in names use different tests: contains
     * for SKYWORTH_0120, Hi keyboard and MCE IR, equals for uinput-fpc and cec_input, and a prefix
     * for eventserver. So eventserver2 matches but uinput-fpc0 does not.
     */
    private static boolean isInBlackList(InputDevice dev) {
        if (dev == null || dev.getName() == null || handleBlackList == null) {
            return false;
        }
        LogUtil.d("dev.getName():" + dev.getName());
        if (dev.getName() != null && dev.getName().contains("SKYWORTH_0120")) {
            return true;
        }
        if (dev.getName() != null && dev.getName().equals("uinput-fpc")) {
            return true;
        }
        if (dev.getName() != null && dev.getName().equals("cec_input")) {
            return true;
        }
        if (dev.getName() != null && dev.getName().startsWith("eventserver")) {
            return true;
        }
        if (dev.getName() != null && dev.getName().contains("Hi keyboard")) {
            return true;
        }
        if (dev.getName() != null && dev.getName().contains("MCE IR")) {
            return true;
        }
        // Holds the same lock as setHandleBlackList, so it never sees a half-replaced list. Null
        // entries and null keywords are skipped, and a keyword matches as a substring; for
        // example, keyword "Remote" blocks a device named "BT Remote 2".
        synchronized (handleBlackListLock) {
            for (HandleBlack handleBlack : handleBlackList) {
                if (handleBlack != null && handleBlack.getKey_word() != null) {
                    if (dev.getName().contains(handleBlack.getKey_word())) {
                        LogUtil.d("isInBlackList:key=" + handleBlack.getKey_word());
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private static boolean isGameControllerDevice(InputDevice device) {
        if (device == null) {
            return true;
        }
        LogUtil.d("isDevice:id=" + device.getId() + ",name=" + device.getName() +",VendorId="+device.getVendorId()+",ProductId="+device.getProductId());
        // Either capability is enough: a device reporting full gamepad buttons but no X/Y axes
        // still counts as a controller.
        return hasJoystickAxes(device) || hasGamepadButtons(device);
    }

    private static boolean hasGamepadButtons(InputDevice device) {
        // SOURCE_GAMEPAD already contains the SOURCE_CLASS_BUTTONS bit, so the equality demands
        // every gamepad bit. A keyboard reporting only SOURCE_CLASS_BUTTONS gives bit ==
        // SOURCE_CLASS_BUTTONS and fails.
        int bit = device.getSources() & (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_GAMEPAD);
        int bit1 = (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_GAMEPAD);
        boolean has = bit == bit1;
        LogUtil.d("hasGamepadButtons:" + device.getName() + "=" + has);
        return has;

    }


    /**
     * Returns null when neither the joystick nor the gamepad source reports a range for the axis,
     * which hasJoystickAxes treats as the axis being absent.
     */
    private static InputDevice.MotionRange getMotionRangeForJoystickAxis(InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        if (range == null) {
            // Fall back to the gamepad source when the joystick source has no range for this axis.
            range = device.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
        }
        return range;
    }

    private static boolean hasJoystickAxes(InputDevice device) {
        LogUtil.d("hasJoystickAxes_SOURCE_JOYSTICK:" + device.getName() + "=" + ((device.getSources() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_CLASS_JOYSTICK)) == InputDevice.SOURCE_JOYSTICK));
        // SOURCE_CLASS_JOYSTICK is a subset of SOURCE_JOYSTICK, so the masked value equals
        // SOURCE_JOYSTICK only when every one of its bits is present.
        boolean has = ((device.getSources() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_CLASS_JOYSTICK)) == InputDevice.SOURCE_JOYSTICK);
        // Both AXIS_X and AXIS_Y ranges are required; a device with an X range but no Y range
        // fails here.
        has = has && (getMotionRangeForJoystickAxis(device, MotionEvent.AXIS_X) != null &&
                getMotionRangeForJoystickAxis(device, MotionEvent.AXIS_Y) != null);
        LogUtil.d("hasJoystickAxes:" + device.getName() + "=" + has);
        return has;

    }

    /**
     * Returns false for a device with no name, since the name is part of every allow-list match.
     */
    private static boolean isInWhiteList(InputDevice device){
        if (device == null || device.getName() == null || whiteList == null) {
            return false;
        }
        for(HandleList deviceTemp:whiteList){
            if (device.getName().contains(deviceTemp.name) && device.getVendorId() == deviceTemp.VendorId && device.getProductId() == deviceTemp.ProductId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device whose name is null is never matched here, even when its ids equal a listed entry.
     */
    private static boolean isInBlackListVendor(InputDevice device){
        if (device == null || device.getName() == null || blackListVendor == null) {
            return false;
        }
        for(HandleList deviceTemp:blackListVendor){
            if (device.getVendorId() == deviceTemp.VendorId && device.getProductId() == deviceTemp.ProductId) {
                return true;
            }
        }
        return false;
    }



    /**
     * Plain holder for one list entry; the matching loops read its public fields directly.
     */
    public static class HandleList{
        public String name;
        public int VendorId;
        public int ProductId;

        public HandleList(String name, int VendorId, int ProductId) {
            this.name = name;
            this.VendorId = VendorId;
            this.ProductId = ProductId;
        }
    }


}
