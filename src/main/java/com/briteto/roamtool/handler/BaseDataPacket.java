package com.briteto.roamtool.handler;

import java.nio.ByteBuffer;

/**
 * A controller packet for the data channel: a 4-byte header (device type, control type, body
 * length as a big-endian short) followed by the body the subclass fills.
 */
public abstract class BaseDataPacket {

    abstract byte getDeviceType();

    abstract byte getCtrlType();

    abstract ByteBuffer getFrameBody();

    ByteBuffer generateDataPacket() {
        ByteBuffer body = getFrameBody();
        byte[] bodyBytes = body == null ? new byte[0] : body.array();
        ByteBuffer packet = ByteBuffer.allocate(4 + bodyBytes.length);
        packet.put(getDeviceType());
        packet.put(getCtrlType());
        packet.putShort((short) bodyBytes.length);
        packet.put(bodyBytes);
        return packet;
    }
}
