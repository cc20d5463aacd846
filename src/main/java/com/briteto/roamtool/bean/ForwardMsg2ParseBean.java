package com.briteto.roamtool.bean;

import java.util.HashMap;

/**
 * A forwarded signalling message as received: its data carries the sender's id and the info map.
 */
public class ForwardMsg2ParseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private HashMap<String, String> info;

        public String getId() {
            return id;
        }

        public HashMap<String, String> getInfo() {
            return info;
        }
    }
}
