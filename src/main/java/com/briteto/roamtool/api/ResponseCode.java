/*
 * Holds the integer status codes that appear in server replies, and turns some of them into a
 * message for the user. ApiRequest compares each reply's status with SUCCESS.
 * registerResponseStatusHint takes any status and, by code, shows a toast on the current activity,
 * prints a line to standard error, or does nothing beyond the final status log.
 */
package com.briteto.roamtool.api;

import android.app.Activity;

import com.miretix.util.AppUtil;
import com.miretix.util.ToastUtil;
import com.briteto.roamtool.R;

/**
 * 接口返回状态码
 */
public class ResponseCode {

    /**
     * 成功
     */
    public static final int SUCCESS = 200;

    /**
     * 排队中
     */
    public static final int QUEUING = 201;

    /**
     * 未登录
     */
    public static final int NOT_LOGIN = 100;

    /**
     * 房间不存在
     */
    public static final int CHANNEL_NO_EXIST = 400;

    /**
     * 房间已停用
     */
    public static final int CHANNEL_FORBID = 401;

    /**
     * 创建游戏失败
     */
    public static final int CREATE_GAME_FAIL = 402;

    /**
     * 参数错误
     */
    public static final int PARAM_ERROR = 403;

    /**
     * 参数为空，参数缺失
     */
    public static final int PARAM_MISSING = 405;

    /**
     * 媒服还未注册
     */
    public static final int COLLECT_FAIL = 409;

    /**
     * 媒服注册失败
     */
    public static final int ALLOT_SERVER_FAIL = 412;

    /**
     * 签名无效
     */
    public static final int SIGN_ERROR = 413;
    public static final int NOT_AD = 414;
    /**
     * 当前未开放
     */
    public static final int ERROR_STATUS = 415;

    /**
     * 房服参数错误
     */
    public static final int GAME_ERROR = 416;

    /**
     * 正在游戏
     */
    public static final int PLAYING_GAME = 417;

    /**
     * 视频保存中
     */
    public static final int SAVE_RECORDING = 418;

    /**
     * 游戏冲突
     */
    public static final int GAME_CONFLICT = 419;

    /**
     * 房间中已存在游戏
     */
    public static final int ROOM_EXIST = 420;

    /**
     * 网络异常
     */
    public static final int SERVER_ERROR = 421;

    /**
     * 本服务器的链接数量达到上限
     */
    public static final int CONVERSATION_ERROR = 422;

    /**
     * 房服排队机异常
     */
    public static final int QUEUE_ERROR = 423;
    /**
     * 获取验证码失败或手机号输入错误！
     */
    public static final int PHONE_NUM_ERROR = 424;

    /**
     * 验证码错误或重新获取验证码！
     */
    public static final int RESEND_CODE_ERROR = 425;

    /**
     * 重试其他登录方式
     */
    public static final int RETRY_OTHER_LOGIN_WAY = 426;

    /**
     * 根据返回状态给出提示
     */
    public static final void registerResponseStatusHint(int status) {
        // The activity is fetched once and used for the six handled codes, so one must be
        // available whenever those codes arrive. Other codes never touch it.
        Activity activity = AppUtil.getActivity();
        // NOT_LOGIN, SIGN_ERROR, PLAYING_GAME and SERVER_ERROR show a toast. PARAM_ERROR and
        // ALLOT_SERVER_FAIL only print their message to standard error. For example, 417 shows the
        // text_36 toast and then prints "status = 417".
        switch (status) {
            case ResponseCode.NOT_LOGIN:
                ToastUtil.Toast(activity, activity.getResources().getString(R.string.text_41));
                break;
            case ResponseCode.SIGN_ERROR:
                ToastUtil.Toast(activity, activity.getResources().getString(R.string.text_37));
                break;
            case ResponseCode.PARAM_ERROR:
                System.err.println(activity.getResources().getString(R.string.text_39));
                break;
            case ResponseCode.ALLOT_SERVER_FAIL:
                System.err.println(activity.getResources().getString(R.string.text_40));
                break;
            case ResponseCode.PLAYING_GAME:
                ToastUtil.Toast(activity, activity.getResources().getString(R.string.text_36));
                break;
            case ResponseCode.SERVER_ERROR:
                ToastUtil.Toast(activity, activity.getResources().getString(R.string.text_38));
                break;
        }

        // Runs for every status, handled or not, including 200.
        System.err.println("status = " + status);
    }
}
