/*
 * Builds form bodies for the cloud-game server calls and posts them through HttpToolOld. Every
 * form starts with user_token from RtConstants, so the token must be set before any call is made.
 * Null strings are sent as empty text and ints as decimal text. getToken, playGame, both stop
 * calls and costEmulator take an OnApiRequestListener; the rest take an HttpResultListener.
 * displayGrade and scHangUp read the session id from CloudGameConfig.as_sc_id instead of taking it
 * as a parameter.
 */
package com.briteto.roamtool.rt.api;

import com.briteto.jyengine.bs.OnApiRequestListener;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.AsApiInterface;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.GamePara;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.HttpUtils.HttpToolOld;

import okhttp3.FormBody;

/**
 * The cloud-game calls (AS): form POSTs through HttpToolOld with the signed-in user's token. The
 * replies go to the listener as they come; callers parse them (rt.entity).
 */
public class OpenApiRequest {

    /**
     * A fresh builder per call, so fields never carry over from one request to the next.
     */
    private static FormBody.Builder form() {
        return new FormBody.Builder().add("user_token", RtConstants.userToken);
    }

    /**
     * 获取云游戏token
     */
    public static void getToken(String url, OnApiRequestListener listener) {
        // Sends the session's sn, or empty text before a session has one.
        FormBody body = form()
                .add("sn", CloudGameConfig.sn == null ? "" : CloudGameConfig.sn)
                .build();
        HttpToolOld.httpPost(url, body, listener);
    }

    /**
     * 开始游戏；排队中的游戏带上排队ID
     */
    public static void playGame(String url, GamePara gamePara, int playQueueId, OnApiRequestListener listener) {
        // Unset ints in gamePara go out as 0 and unset strings as empty text; playQueueId carries
        // the queue id of a game that was queued.
        FormBody body = form()
                .add("game_key", gamePara.game_key == null ? "" : gamePara.game_key)
                .add("display_grade", String.valueOf(gamePara.display_grade))
                .add("room_id", String.valueOf(gamePara.room_id))
                .add("room_user_id", String.valueOf(gamePara.room_user_id))
                .add("archive_id", String.valueOf(gamePara.archive_id))
                .add("save_time", gamePara.save_time == null ? "" : gamePara.save_time)
                .add("save_from", gamePara.save_from == null ? "" : gamePara.save_from)
                .add("play_queue_id", String.valueOf(playQueueId))
                .build();
        HttpToolOld.httpPost(url, body, listener);
    }

    /**
     * Posts to the same endpoint as stopGameEmulator, but without a type field.
     */
    public static void stopGame(int scId, OnApiRequestListener listener) {
        FormBody body = form()
                .add("sc_id", String.valueOf(scId))
                .build();
        HttpToolOld.httpPost(AsApiInterface.stopGame, body, listener);
    }

    /**
     * Sends the id as sc_id plus a type, to the shared stopGame endpoint.
     */
    public static void stopGameEmulator(int asScId, int type, OnApiRequestListener listener) {
        FormBody body = form()
                .add("sc_id", String.valueOf(asScId))
                .add("type", String.valueOf(type))
                .build();
        HttpToolOld.httpPost(AsApiInterface.stopGame, body, listener);
    }

    /**
     * 模拟器游戏计费心跳
     */
    public static void costEmulator(int scId, int type, String gameKey, OnApiRequestListener listener) {
        // Uses the same cost endpoint as cost, adding game_key, with the other listener type.
        FormBody body = form()
                .add("sc_id", String.valueOf(scId))
                .add("type", String.valueOf(type))
                .add("game_key", gameKey == null ? "" : gameKey)
                .build();
        HttpToolOld.httpPost(AsApiInterface.cost, body, listener);
    }

    /**
     * 云游戏计费心跳
     */
    public static void cost(int scId, int type, HttpResultListener listener) {
        // Posts only sc_id and type; the caller supplies the session id.
        FormBody body = form()
                .add("sc_id", String.valueOf(scId))
                .add("type", String.valueOf(type))
                .build();
        HttpToolOld.httpPost(AsApiInterface.cost, body, listener);
    }

    /**
     * Same form as takePlayGame; only the endpoint differs.
     */
    public static void reconPlayGame(int asScId, int displayGrade, HttpResultListener listener) {
        FormBody body = form()
                .add("sc_id", String.valueOf(asScId))
                .add("display_grade", String.valueOf(displayGrade))
                .build();
        HttpToolOld.httpPost(AsApiInterface.reconPlayGame, body, listener);
    }

    /**
     * Sends the session id and the wanted picture grade.
     */
    public static void takePlayGame(int asScId, int displayGrade, HttpResultListener listener) {
        FormBody body = form()
                .add("sc_id", String.valueOf(asScId))
                .add("display_grade", String.valueOf(displayGrade))
                .build();
        HttpToolOld.httpPost(AsApiInterface.takePlayGame, body, listener);
    }

    /**
     * 切换当前云游戏的画面等级
     */
    public static void displayGrade(int type, int level, HttpResultListener listener) {
        // Sends whatever as_sc_id holds, which is 0 until a session sets it.
        FormBody body = form()
                .add("sc_id", String.valueOf(CloudGameConfig.as_sc_id))
                .add("type", String.valueOf(type))
                .add("display_grade", String.valueOf(level))
                .build();
        HttpToolOld.httpPost(AsApiInterface.displayGrade, body, listener);
    }

    /**
     * 当前云游戏挂机
     */
    public static void scHangUp(String seconds, HttpResultListener listener) {
        // The seconds text is passed through as given, without a null check.
        FormBody body = form()
                .add("sc_id", String.valueOf(CloudGameConfig.as_sc_id))
                .add("seconds", seconds)
                .build();
        HttpToolOld.httpPost(AsApiInterface.scHangUp, body, listener);
    }

    /**
     * These three requests send the token alone.
     */
    public static void requestUserInfo(HttpResultListener listener) {
        HttpToolOld.httpPost(AsApiInterface.USER_INFO, form().build(), listener);
    }

    public static void requestAdConfig(HttpResultListener listener) {
        HttpToolOld.httpPost(AsApiInterface.AD_CONFIG, form().build(), listener);
    }

    public static void requestMyQueue(HttpResultListener listener) {
        HttpToolOld.httpPost(AsApiInterface.MY_QUEUE, form().build(), listener);
    }

    /**
     * H5 游戏页面的分享数据
     */
    public static void requestShareData(String gameKey, HttpResultListener listener) {
        // A null game key is sent as empty text.
        HttpToolOld.httpPost(AsApiInterface.SHARE_DATA, form().add("game_key", gameKey == null ? "" : gameKey).build(), listener);
    }
}
