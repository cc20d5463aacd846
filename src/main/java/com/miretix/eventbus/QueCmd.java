/*
 * A plain data holder with string keys, integer codes and public mutable fields for a game key,
 * icon, queue position, grade and ids; it has no behaviour of its own.
 */
package com.miretix.eventbus;

public class QueCmd {
    public static final String LOAD_ADDRESS = "load_address";
    public static final String SHOW_PROMPT_DIALOG = "show_prompt_dialog";
    public static final String STOP_CLOUD_GAME_MINI_SERVER = "stop_cloud_game_mini_server";
    public static final String SKIP_GAME_CLOUD = "skip_game_cloud";
    public static int QUE_START = 0;
    public static int QUE_STOP = 1;
    public static int REFRESH_QUE_INTERFACE = 2;
    public int id = -1;
    public String gameIcon;//游戏图标
    public String game_key;
    public int queue_postion;
    public int queue_grade;//列队级别
    public int play_queue_id;
    /**
     * Both flags start false, so the dialog and the cancel button stay shown unless a sender sets
     * them.
     */
    public boolean is_hide_dialog = false;//是否隐藏队列提示窗口
    public boolean is_hide_button = false;//是否隐藏取消排队按钮
}
