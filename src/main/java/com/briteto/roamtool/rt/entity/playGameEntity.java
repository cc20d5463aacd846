/*
 * A response entity whose data carries an integer handle_custom_id and a result string.
 */
package com.briteto.roamtool.rt.entity;

public class playGameEntity extends baseEntity {
    public playGameResp data;

    public class playGameResp {
        public int handle_custom_id;
        public String result;
    }
}
