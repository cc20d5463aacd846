/*
 * Holds the server's update offer as read-only fields. With no setters or constructor arguments,
 * values arrive only by reflective deserialisation, and absent ones stay 0 or null.
 */
package com.briteto.roamtool.bean;

/**
 * Reply of api/version/retval: the version the server offers.
 */
public class AppUpdateInfoBean {
    private int is_force_upgrade;
    private int version_code;
    private String content;
    private String version_url;
    private String md5;

    public int getIs_force_upgrade() {
        return is_force_upgrade;
    }

    public int getVersion_code() {
        return version_code;
    }

    public String getContent() {
        return content;
    }

    public String getVersion_url() {
        return version_url;
    }

    public String getMd5() {
        return md5;
    }
}
