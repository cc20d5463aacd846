package com.briteto.roamtool.rt;

/**
 * What the page asked to play, sent with jyapi/playGame.
 */
public class GamePara {
    public String game_key;
    public boolean showAd;
    public int room_id;
    public int room_user_id;
    public int archive_id;
    public String save_time;
    public String save_from;
    //画面等级
    public int display_grade;
}
