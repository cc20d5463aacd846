package com.briteto.roamtool.bean;

/**
 * Reply of the init call, kept whole in RtConstants.initApiBean.
 */
public class InitApiBean {
}
