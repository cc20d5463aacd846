/*
 * A response entity whose data holds two integer counters, remain_times and remind, which toString
 * formats into one line.
 */
package com.briteto.roamtool.rt.entity;

public class costEntity extends baseEntity {
    public costResp data;

    @Override
    public String toString() {
        // Assumes data is set: a null data throws NullPointerException here.
        return "remain_times:" + data.remain_times + " remind:" + data.remind;
    }

    public class costResp {
        public int remain_times;
        public int remind;
    }

}
