/*
 * A response entity whose data carries a single level_config string.
 */
package com.briteto.roamtool.rt.entity;

public class displayGradeEntity extends baseEntity {
    public levelConfig data;

    public class levelConfig {
        public String level_config;
    }

}
