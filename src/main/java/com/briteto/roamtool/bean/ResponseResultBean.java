package com.briteto.roamtool.bean;

/**
 * The status and message every JSON reply carries beside its data.
 */
public class ResponseResultBean {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
