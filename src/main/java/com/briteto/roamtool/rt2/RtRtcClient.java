package com.briteto.roamtool.rt2;

import com.briteto.jyengine.JyGameStatusListener;
import com.briteto.jyengine.rtc.RtcClient;
import com.briteto.jyengine.rtc.RtcEvents;

import org.webrtc.DataChannel;

/**
 * The WebRTC client of the rt2 engine: the engine's RtcClient, with controller packets sent once
 * and at once, and the input data channel's state reported to Rt2Events.
 */
public class RtRtcClient extends RtcClient {

    public interface Rt2Events extends RtcEvents {
        void onDataChannelState(String state);
    }

    public RtRtcClient(RtcEvents events, JyGameStatusListener listener) {
        super(events, listener);
        if (local_dc != null) {
            local_dc.registerObserver(new Rt2DataChannelObserver());
        }
    }

    public boolean sendDataChannel(byte[] data) {
        return sendDataChannel(data, 1);
    }

    private class Rt2DataChannelObserver extends LocalDataChannelObserver {
        @Override
        public void onStateChange() {
            super.onStateChange();
            DataChannel dc = local_dc;
            if (dc != null && m_events instanceof Rt2Events) {
                ((Rt2Events) m_events).onDataChannelState(dc.state().name());
            }
        }
    }
}
