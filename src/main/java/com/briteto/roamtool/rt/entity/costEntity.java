package com.briteto.roamtool.rt.entity;

public class costEntity extends baseEntity {
    public costResp data;

    @Override
    public String toString() {
        String str = "";
        // data is read without a check, so it must be set before toString is called.
        str = "remain_times:" + data.remain_times + " remind:" + data.remind;
        return str;
    }

    public class costResp {
        public int remain_times;
        public int remind;
    }

}
