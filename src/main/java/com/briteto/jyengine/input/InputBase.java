package com.briteto.jyengine.input;

import java.util.List;

/**
 * The input packets sent on the session's data channel. Each starts with a 4-byte header: frame
 * number, index of the last byte, device, event type. RtcClient.sendDataChannel turns the device
 * codes 1-3 into their _NEW forms 6-8 on the wire.
 * Keyboard button: 3 bytes a key (key code high, low, 1 down / 0 up), as many keys as held.
 * Mouse: x (2), y (2) in game pixels, buttons, horizontal wheel, tool (0 mouse, 1 pen or touch),
 * vertical wheel at byte 11.
 * Gamepad button: pad index, key code (2), 1 down / 0 up. Gamepad axes: pad index, left x, left
 * y, right x, right y (2 bytes each, -32767..32767), left and right trigger (0..255), hat x, hat y.
 */
public class InputBase {
    public static final byte INPUT_DEVICE_KEYBOARD = 1;
    public static final byte INPUT_DEVICE_MOUSE = 2;
    public static final byte INPUT_DEVICE_GAMEPAD = 3;
    public static final byte INPUT_DEVICE_KEYBOARD_NEW = 6;
    public static final byte INPUT_DEVICE_MOUSE_NEW = 7;
    public static final byte INPUT_DEVICE_GAMEPAD_NEW = 8;

    public static final byte INPUT_TYPE_BUTTON = 1;
    public static final byte INPUT_TYPE_MOVE = 2;
    public static final byte INPUT_TYPE_AXIS = 3;

    public static int frame_num = 0;

    private static byte[] packet(int bodyLength, byte device, byte type) {
        byte[] data = new byte[4 + bodyLength];
        data[0] = (byte) (++frame_num);
        data[1] = (byte) (data.length - 1);
        data[2] = device;
        data[3] = type;
        return data;
    }

    private static void putShort(byte[] data, int index, int value) {
        data[index] = (byte) (value >> 8);
        data[index + 1] = (byte) value;
    }

    /** keys holds {key code, 1 down / 0 up} pairs. */
    public static byte[] keyboardPacket(List<int[]> keys) {
        byte[] data = packet(keys.size() * 3, INPUT_DEVICE_KEYBOARD, INPUT_TYPE_BUTTON);
        for (int i = 0; i < keys.size(); i++) {
            putShort(data, 4 + i * 3, keys.get(i)[0]);
            data[6 + i * 3] = (byte) keys.get(i)[1];
        }
        return data;
    }

    public static byte[] mousePacket(byte type, int x, int y, int buttons, int hScroll, int vScroll, boolean pen) {
        byte[] data = packet(8, INPUT_DEVICE_MOUSE, type);
        putShort(data, 4, x);
        putShort(data, 6, y);
        data[8] = (byte) buttons;
        data[9] = (byte) hScroll;
        data[10] = (byte) (pen ? 1 : 0);
        data[11] = (byte) vScroll;
        return data;
    }

    public static byte[] gamepadButtonPacket(int index, int keyCode, boolean down) {
        byte[] data = packet(4, INPUT_DEVICE_GAMEPAD, INPUT_TYPE_BUTTON);
        data[4] = (byte) index;
        putShort(data, 5, keyCode);
        data[7] = (byte) (down ? 1 : 0);
        return data;
    }

    public static byte[] gamepadAxisPacket(int index, float lx, float ly, float rx, float ry, float lt, float rt, float hatX, float hatY) {
        byte[] data = packet(13, INPUT_DEVICE_GAMEPAD, INPUT_TYPE_AXIS);
        data[4] = (byte) index;
        putShort(data, 5, Math.round(lx * 32767));
        putShort(data, 7, Math.round(ly * 32767));
        putShort(data, 9, Math.round(rx * 32767));
        putShort(data, 11, Math.round(ry * 32767));
        data[13] = (byte) Math.round(lt * 255);
        data[14] = (byte) Math.round(rt * 255);
        data[15] = (byte) Math.round(hatX);
        data[16] = (byte) Math.round(hatY);
        return data;
    }
}
