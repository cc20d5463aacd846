/*
 * Stand-in for WebRTC's org.webrtc.DataChannel (libwebrtc's Android API is not served here). There
 * is no transport: the channel opens when its PeerConnection connects, keeps a copy of every
 * message the app sends so that a run can read it, and deliver() hands the app a message from the
 * far end. It keeps the last 5000 messages.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    /** The most messages kept; older ones drop out of the copy, not out of the counts. */
    private static final int KEPT = 5000;

    private final String label;
    private volatile State state = State.CONNECTING;
    private Observer observer;
    private final List<Buffer> sent = new ArrayList<>();
    private long messagesSent;
    private long bytesSent;

    DataChannel(String label, Init init) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0;
    }

    /**
     * Copies the bytes between position and limit without moving the caller's buffer, since the app
     * may change and send the same array again.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        synchronized (sent) {
            sent.add(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
            if (sent.size() > KEPT) {
                sent.remove(0);
            }
            messagesSent++;
            bytesSent += bytes.length;
        }
        return true;
    }

    public void dispose() {
        state = State.CLOSED;
        observer = null;
    }

    /** What the app has sent on this channel, oldest first. */
    public List<Buffer> getSentBuffers() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    long getBytesSent() {
        synchronized (sent) {
            return bytesSent;
        }
    }

    long getMessagesSent() {
        synchronized (sent) {
            return messagesSent;
        }
    }

    /** A message from the far end, handed to the app's observer while the channel is open. */
    public boolean deliver(byte[] bytes, boolean binary) {
        Observer o = observer;
        if (state != State.OPEN || o == null) {
            return false;
        }
        o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        return true;
    }

    void setState(State newState) {
        if (state == State.CLOSED || state == newState) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }
}
