/*
 * Holds an outgoing forwarded message and its inner data block, and turns both into JSON with
 * Gson. The @SerializedName keys (from_tag, to_device_id, to_tag, con_type, to_id) replace the
 * Java field names on the wire.
 */
package com.briteto.roamtool.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A message forwarded through the signalling server (MS) to another device. toString() gives the
 * JSON that goes on the wire.
 */
public class ForwardMsgBean {
    private DataBean data;
    @SerializedName("from_tag")
    private String from;
    @SerializedName("to_device_id")
    private String toDeviceId;
    @SerializedName("to_tag")
    private String toTag;
    private String type;

    public ForwardMsgBean(DataBean data, String from, String toDeviceId, String toTag, String type) {
        this.data = data;
        this.from = from;
        this.toDeviceId = toDeviceId;
        this.toTag = toTag;
        this.type = type;
    }

    @Override
    public String toString() {
        // A new Gson with default settings is used, so null fields are left out of the JSON rather
        // than written as null.
        return new Gson().toJson(this);
    }

    public static class DataBean {
        @SerializedName("from_tag")
        private String fromTag;
        @SerializedName("con_type")
        private String conType;
        @SerializedName("to_id")
        private String toId;
        /**
         * Declared as Object, so Gson writes whatever bean is passed by its own fields, for
         * example an OfferInfo or a CandidateInfo.
         */
        private Object info;
        private String key;

        public DataBean(String fromTag, String conType, String toId, Object info, String key) {
            this.fromTag = fromTag;
            this.conType = conType;
            this.toId = toId;
            this.info = info;
            this.key = key;
        }
    }
}
