/*
 * A plain holder for a group key and its join link.
 */
package com.briteto.roamtool.rt.entity;

public class jsJoinQQGroupEntity {
    /**
     * 群 key
     */
    public String key;

    /**
     * 加群链接
     */
    public String url;
}
