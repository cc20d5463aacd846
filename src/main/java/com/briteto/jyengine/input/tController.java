package com.briteto.jyengine.input;

/**
 * A physical game controller connected to the device (device id -1: a pad slot no local pad
 * fills); its place in WhaleCloud.getHandleList() is the pad index the game knows it by.
 */
public class tController {
    private final int devicedId;
    private final String name;

    public tController(int devicedId, String name) {
        this.devicedId = devicedId;
        this.name = name;
    }

    public int getDevicedId() {
        return devicedId;
    }

    public String getName() {
        return name;
    }
}
