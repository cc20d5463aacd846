package com.briteto.roamtool.bean.info;

/**
 * The info of an "rtp-sdp" message that carries an SDP offer.
 */
public class OfferInfo {
    private SdpBean sdp;
    private String type;

    public OfferInfo(SdpBean sdp, String type) {
        this.sdp = sdp;
        this.type = type;
    }

    public static class SdpBean {
        private String sdp;
        private String type;

        public SdpBean(String sdp, String type) {
            this.sdp = sdp;
            this.type = type;
        }
    }
}
