package com.briteto.roamtool.bean;

/**
 * The envelope of every JSON reply, as OkhttpRequest's status check reads it: each field must be
 * present; data (an object's JSON text) is what reaches the caller.
 */
public class ResponseResultBean {
    private int status;
    private String msg;
    private String data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
