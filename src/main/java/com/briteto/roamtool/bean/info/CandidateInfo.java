package com.briteto.roamtool.bean.info;

/**
 * The info of an "rtp-sdp" message that carries an ICE candidate, in the shape the receiving side
 * reads: sdp.candidate, sdp.sdpMid and sdp.sdpMLineIndex.
 */
public class CandidateInfo {
    private SdpBean sdp;
    private String type;

    public CandidateInfo(SdpBean sdp, String type) {
        this.sdp = sdp;
        this.type = type;
    }

    public static class SdpBean {
        private String candidate;
        private int sdpMLineIndex;
        private String sdpMid;

        public SdpBean(String sdp, int sdpMLineIndex, String sdpMid) {
            this.candidate = sdp;
            this.sdpMLineIndex = sdpMLineIndex;
            this.sdpMid = sdpMid;
        }
    }
}
