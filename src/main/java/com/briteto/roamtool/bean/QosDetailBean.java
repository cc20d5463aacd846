/*
 * Carries one stats sample as fifteen text fields, each with a getter and none with a setter or
 * constructor, so only reflection can fill them, for example a JSON parser. Readers must parse
 * numbers themselves and allow for null when a value is absent.
 */
package com.briteto.roamtool.bean;

/**
 * One QoS sample of the stream, every value as the text the stats report gives.
 */
public class QosDetailBean {
    private String networkDelay;
    private String packetsLostRate;
    private String jitterBufferMs;
    private String frameRateReceived;
    private String frameRateOutput;
    private String decodeMs;
    /**
     * Width and height are separate strings, so a size such as 1280x720 has to be put together by
     * the reader.
     */
    private String frameWidth;
    private String frameHeight;
    private String nacksSent;
    private String pliCount;
    private String decoder;
    private String localAddress;
    /**
     * The local and remote sides each pair an address with a candidate type, both as text.
     */
    private String localCandidateType;
    private String remoteAddress;
    private String remoteCandidateType;

    public String getNetworkDelay() {
        return networkDelay;
    }

    public String getPacketsLostRate() {
        return packetsLostRate;
    }

    public String getJitterBufferMs() {
        return jitterBufferMs;
    }

    public String getFrameRateReceived() {
        return frameRateReceived;
    }

    public String getFrameRateOutput() {
        return frameRateOutput;
    }

    public String getDecodeMs() {
        return decodeMs;
    }

    public String getFrameWidth() {
        return frameWidth;
    }

    public String getFrameHeight() {
        return frameHeight;
    }

    public String getNacksSent() {
        return nacksSent;
    }

    public String getPliCount() {
        return pliCount;
    }

    public String getDecoder() {
        return decoder;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getLocalCandidateType() {
        return localCandidateType;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRemoteCandidateType() {
        return remoteCandidateType;
    }
}
