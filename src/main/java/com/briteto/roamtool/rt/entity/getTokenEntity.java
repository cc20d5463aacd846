/*
 * A response entity whose data carries a token string and its expire_time as text.
 */
package com.briteto.roamtool.rt.entity;

public class getTokenEntity extends baseEntity{
public tokenResp data;
    public class tokenResp{
        public String expire_time;
        public String token;
    }
}
