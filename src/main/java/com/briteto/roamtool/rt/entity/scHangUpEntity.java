/*
 * A response entity whose data carries a hang_up_config string.
 */
package com.briteto.roamtool.rt.entity;

public class scHangUpEntity extends baseEntity {
    public hangupResp data;

    public class hangupResp {
        public String hang_up_config;
    }

}
