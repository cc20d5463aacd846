/*
 * A response entity whose data holds a queue id and a queue position, both kept as strings.
 */
package com.briteto.roamtool.rt.entity;

public class playQueueEntity extends baseEntity {
    public playQueueResp data;

    public class playQueueResp {
        public String play_queue_id;
        public String queue_pos;
    }
}
