package com.briteto.jyengine;

/**
 * A message from the game: 6 the game's cursor (icon and hot spot), 7 the pointer, 4 a gamepad
 * rumble, 11 a URL to open.
 */
public class JyFeedBackEvent {
    public int eventID;
    public byte[] cursorIcon;
    public float x_offset;
    public float y_offset;
    public String url;
    public GamepadEvent gamepadEvent;

    public static class GamepadEvent {
        public int index;
        public int startDelay;
        public int duration;
        public int wLeftMotor;
        public int wRightMotor;
    }
}
