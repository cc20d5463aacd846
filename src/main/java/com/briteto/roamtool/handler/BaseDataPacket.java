package com.briteto.roamtool.handler;

import com.briteto.jyengine.input.InputBase;

import java.nio.ByteBuffer;

/**
 * A controller packet for the data channel, in the engine's input format (see InputBase): a
 * 4-byte header (frame number, index of the last byte, device type, control type) followed by the
 * body the subclass fills.
 */
public abstract class BaseDataPacket {

    abstract byte getDeviceType();

    abstract byte getCtrlType();

    abstract ByteBuffer getFrameBody();

    ByteBuffer generateDataPacket() {
        ByteBuffer body = getFrameBody();
        byte[] bodyBytes = body == null ? new byte[0] : body.array();
        ByteBuffer packet = ByteBuffer.allocate(4 + bodyBytes.length);
        packet.put((byte) (++InputBase.frame_num));
        packet.put((byte) (3 + bodyBytes.length));
        packet.put(getDeviceType());
        packet.put(getCtrlType());
        packet.put(bodyBytes);
        return packet;
    }
}
