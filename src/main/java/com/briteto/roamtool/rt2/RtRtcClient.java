package com.briteto.roamtool.rt2;

import com.briteto.jyengine.JyGameStatusListener;
import com.briteto.jyengine.rtc.RtcClient;
import com.briteto.jyengine.rtc.RtcEvents;

/**
 * The WebRTC client of the rt2 engine: the engine's RtcClient, with controller packets sent once
 * and at once.
 */
public class RtRtcClient extends RtcClient {

    public RtRtcClient(RtcEvents events, JyGameStatusListener listener) {
        super(events, listener);
    }

    public boolean sendDataChannel(byte[] data) {
        return sendDataChannel(data, 1);
    }
}
