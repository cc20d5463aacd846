/*
 * Holds a second set of endpoint URLs as string constants, each joined to AS_HOST once when the
 * class initializes. They cover the queue, play, stop, hang-up, user info, cost and ad-related
 * paths, and callers pass them wherever a URL string is expected.
 */
package com.briteto.roamtool.api;

public class AsApiInterface {

    /**
     * Kept apart from ApiInterface.HOST even though the value is the same, so changing one host
     * leaves the other set of endpoints as they were. It ends in a slash because every path below
     * starts without one.
     */
    public static final String AS_HOST = "https://www.roamhost.example/";

    /**
     * 排队加入接口
     */
    public static final String playQueue = AS_HOST + "jyapi/playQueue";

    /**
     * 继续游戏
     */
    public static final String reconPlayGame = AS_HOST + "jyapi/reconPlayGame";

    /**
     * 排队等待接口
     */
    public static final String MY_QUEUE = AS_HOST + "jyapi/myqueue";

    /**
     * token接口--链接AS
     */
    public static final String getToken = AS_HOST + "jyapi/getToken";

    /**
     * 播放游戏
     */
    public static final String playGame = AS_HOST + "jyapi/playGame";

    /**
     * 游戏结束
     */
    public static final String stopGame = AS_HOST + "jyapi/stopGame";

    /**
     * 查询用户信息
     */
    public static final String USER_INFO = AS_HOST + "users/userInfo";

    /**
     * 观战关闭
     */
    public static final String displayGrade = AS_HOST + "jyapi/displayGrade";

    /**
     * 取消排队
     */
    public static final String cancelQueue = AS_HOST + "jyapi/cancelQueue";

    /**
     * 挂断
     */
    public static final String scHangUp = AS_HOST + "jyapi/scHangUp";


    /**
     * 查询获得的币
     */
    public static final String cost = AS_HOST + "userGame/cost";

    /**
     * 根据云ID拿房间的排队信息
     */
    public static final String takePlayGame = AS_HOST + "jyapi/takePlayGame";

    /**
     * 获取激励广告配置
     */
    public static final String AD_CONFIG = AS_HOST + "api/adConfig";

    /**
     * 奖励
     */
    public static final String AD_AWARD = AS_HOST + "api/ads/award";

    public static final String SHARE_DATA = AS_HOST + "api/shareData";
}
