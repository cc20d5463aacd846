package com.briteto.roamtool.rt;

import android.graphics.Rect;

/**
 * The cloud-game session in progress: what was asked for, the decrypted game ticket, the ids the
 * servers gave, the queue and the game's area on screen.
 */
public class CloudGameConfig {
    public static GamePara gamePara = new GamePara();
    //解密后的游戏启动信息
    public static String gameString;
    public static int as_sc_id;
    public static int sc_id;
    public static int record_id;
    public static int is_show_ad;
    public static int handle_custom_id;
    public static int play_queue_id;
    public static int queue_pos;
    public static String game_handle_img;
    public static String sn;
    public static Rect gameRect = new Rect();
}
