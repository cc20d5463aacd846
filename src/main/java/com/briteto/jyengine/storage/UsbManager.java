package com.briteto.jyengine.storage;

/**
 * Holds the sender that carries USB storage data to the game; RtcClient sets it each time its file
 * channel opens.
 */
public class UsbManager {
    private static final UsbManager instance = new UsbManager();
    private Sender sender;

    public interface Sender {
        boolean send(byte[] data);
    }

    public static UsbManager get() {
        return instance;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }
}
