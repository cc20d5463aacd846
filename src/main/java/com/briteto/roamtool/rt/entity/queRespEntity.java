/*
 * A response entity whose data holds a queue id and a queue position as integers.
 */
package com.briteto.roamtool.rt.entity;

public class queRespEntity extends baseEntity {
    public queResp data;

    public class queResp {
        public int play_queue_id;
        public int queue_pos;
    }
}
