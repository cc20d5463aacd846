/*
 * A plain holder of three values: a remote-control icon, sc_id and the ad flag.
 */
package com.briteto.roamtool.rt.entity;

public class jsTakePlayGameEntity {

    /**
     * 远程控制图标
     */
    public String game_handle_img;

    public int sc_id;

    /**
     * 1显示广告，0不显示;默认0
     */
    public int ad;
}
