package com.briteto.jyengine.rtc;

/**
 * One input packet waiting in RtcClient's resend queue; count is how often it has gone out.
 */
public class InputData {
    public byte[] array;
    public long timeMs;
    public int count;

    public InputData(byte[] data, long timeMs) {
        this.array = data;
        this.timeMs = timeMs;
    }
}
