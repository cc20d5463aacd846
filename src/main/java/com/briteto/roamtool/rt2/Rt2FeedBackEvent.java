/*
 * A plain data holder for one feedback message. RtWhaleCloud's JSON parser fills the type, cursor
 * icon, offsets and scales, and leaves the encoder fields at zero.
 */
package com.briteto.roamtool.rt2;

/**
 * 串流数据通道上的反馈：6 光标图标和热点，7 指针位置(按画面比例)，8 其他，10 编码信息
 */
public class Rt2FeedBackEvent {
    public int eventType;
    public byte[] cursorIcon;
    public byte x_offset;
    public byte y_offset;
    public float xScale;
    public float yScale;
    public byte enctype;
    public byte encfps;
    public short enc_width;
    public short enc_height;
    public short avgencms;
}
