package com.briteto.roamtool.handler;

/**
 * Device and control types of the controller packets.
 */
public class InputType {
    public static final byte DEVICE_TYPE_MOUSE = 1;
    public static final byte DEVICE_TYPE_KEYBOARD = 2;
    public static final byte DEVICE_TYPE_GAME_PAD = 3;

    public static final byte CTRL_TYPE_MOUSE_EVENT = 1;
    public static final byte CTRL_TYPE_KEYBOARD = 2;
    public static final byte CTRL_TYPE_ADD_DEL_GAME_PAD = 3;
}
