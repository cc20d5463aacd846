/*
 * Defines the main server's endpoint URLs as string constants, each joined to HOST once when the
 * class initializes. ApiRequest builds its requests from them. It also compares the URL of a reply
 * with applyConversation and clearDevice, so those two values must match exactly what the matching
 * requests were built from.
 */
package com.briteto.roamtool.api;

public class ApiInterface {

    /**
     * HOST ends in a slash and every path below starts without one, so each pair joins with a
     * single slash. getAppUpdateInfo in ApiRequest also appends its own path directly to HOST.
     */
    public static final String HOST = "https://www.roamhost.example/";

    /**
     * 配置接口
     */
    public static final String initApi = HOST + "init";

    /**
     * 初始化接口
     */
    public static final String initLoading = HOST + "api/init";

    /**
     * 获取MS配置
     */
    public static final String getMsLimit = HOST + "api/device/getMsLimit";

    /**
     * 连接用户的设备
     */
    public static final String applyConversation = HOST + "api/device/applyConnection";

    /**
     * 获取服务器turn列表
     */
    public static final String getTurns = HOST + "api/device/getTurns";

    /**
     * 添加布局
     */
    public static final String addGamePadLayout = HOST + "api/handleAdd";

    /**
     * 删除布局
     */
    public static final String delGamePadLayout = HOST + "api/handleDel";

    /**
     * 修改布局信息
     */
    public static final String updateGamePadLayout = HOST + "api/handleModify";

    /**
     * 获取布局列表
     */
    public static final String getGamePadLayoutList = HOST + "api/handleList";

    /**
     * 日志上报
     */
    public static final String report = HOST + "api/user/logger";

    /**
     * 清理设备
     */
    public static final String clearDevice = HOST + "api/device/clear";


    /**
     * 连接信息采集
     */
    public static final String conversationQualityCollect = HOST + "api/uaQuality";

    /**
     * 连接服务信息采集
     */
    public static final String conversationInfoCollect = HOST + "api/uaServiceInfo";
}
