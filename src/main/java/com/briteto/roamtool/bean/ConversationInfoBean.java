/*
 * Read-only reply of a connection request: a long id plus a nested decode strategy. Fields can be
 * filled only by reflection, and a missing strategy leaves getDecode_strategy null.
 */
package com.briteto.roamtool.bean;

/**
 * Reply of api/device/applyConnection: the connection id and the decode strategy to use.
 */
public class ConversationInfoBean {
    private long apply_connection_id;
    private DecodeStrategyBean decode_strategy;

    public long getApply_connection_id() {
        return apply_connection_id;
    }

    public DecodeStrategyBean getDecode_strategy() {
        return decode_strategy;
    }

    public static class DecodeStrategyBean {
        private int decode_type;
        private String decode_format;

        public int getDecode_type() {
            return decode_type;
        }

        public String getDecode_format() {
            return decode_format;
        }
    }
}
