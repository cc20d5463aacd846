/*
 * A plain field holder for a game-start request: the game type, archive and room identifiers, the
 * remote-control icon, the share key, the ad flag, and where and when the archive was saved. Every
 * field is public and has no default beyond Java's zero or null.
 */
package com.briteto.roamtool.rt.entity;

public class jsPlayGameEntity {

    /**
     * These three constants are the values that type compares against; GAME_TYPE_COULD is the
     * value 1.
     */
    public static final int GAME_TYPE_COULD = 1;
    public static final int GAME_TYPE_EMULATOR = 2;
    public static final int GAME_TYPE_H5 = 3;

    /**
     * 1_云手机 2_模拟器 3_H5
     */
    public int type;

    /**
     * 归档ID
     */
    public String archive_id;

    public String room_id;

    public String room_user_id;

    /**
     * 远程控制图标
     */
    public String game_handle_img;

    /**
     * 营销游戏分享id
     */
    public String game_key;


    /**
     * 1显示广告，0不显示，默认0
     */
    public int ad;

    /**
     * 来源
     */
    public String save_from;

    /**
     * 归档保存时间
     */
    public String save_time;
}
