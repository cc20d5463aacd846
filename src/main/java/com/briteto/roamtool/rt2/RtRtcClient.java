package com.briteto.roamtool.rt2;

import com.briteto.jyengine.rtc.RtcClient;
import com.briteto.jyengine.rtc.RtcEvents;

import org.webrtc.DataChannel;

import java.nio.ByteBuffer;

/**
 * rt2 的 RTC 客户端：即 jyengine 的 RtcClient(同一套 PeerConnection、offer、ICE 和输入数据通道)，
 * 另外报告数据通道的状态，并把控制器数据包整包发出(不改写、不重发)
 */
public class RtRtcClient extends RtcClient {

    public interface Rt2Events extends RtcEvents {
        void onDataChannelState(String state);
    }

    public RtRtcClient(Rt2Events events) {
        super(events, null);
        if (local_dc != null) {
            local_dc.registerObserver(new Rt2DataChannelObserver());
        }
    }

    public boolean sendDataChannel(byte[] data) {
        if (local_dc == null || !local_dc.state().equals(DataChannel.State.OPEN)) {
            return false;
        }
        return local_dc.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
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
