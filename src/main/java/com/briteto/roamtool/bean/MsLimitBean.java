package com.briteto.roamtool.bean;

/**
 * Reply of api/device/getMsLimit: where the signalling server (MS) is.
 */
public class MsLimitBean {
    private MsBean ms;

    public MsBean getMs() {
        return ms;
    }

    public static class MsBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
