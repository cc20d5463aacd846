package com.briteto.roamtool.handler;

import com.briteto.jyengine.input.InputBase;

/**
 * Device and control types of the controller packets: the engine's input codes, and one more for
 * adding or removing a gamepad.
 */
public class InputType {
    public static final byte DEVICE_TYPE_KEYBOARD = InputBase.INPUT_DEVICE_KEYBOARD;
    public static final byte DEVICE_TYPE_MOUSE = InputBase.INPUT_DEVICE_MOUSE;
    public static final byte DEVICE_TYPE_GAME_PAD = InputBase.INPUT_DEVICE_GAMEPAD;

    public static final byte CTRL_TYPE_KEYBOARD = InputBase.INPUT_TYPE_BUTTON;
    public static final byte CTRL_TYPE_MOUSE_EVENT = InputBase.INPUT_TYPE_MOVE;
    public static final byte CTRL_TYPE_ADD_DEL_GAME_PAD = 4;
}
