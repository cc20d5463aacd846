/*
 * Holds app-wide codes and mutable session state as statics shared by every class that uses them.
 * Constant groups give connection status, error, control-mode, game-mode and ad-type values. The
 * non-final fields carry device ids, tokens, server beans and config that one part of the app
 * writes and another reads. requestPermission bundles the permission names the app requests at
 * runtime.
 */
package com.briteto.roamtool;

import android.Manifest;
import android.app.Activity;

import com.miretix.util.PermissionUtil;
import com.briteto.roamtool.bean.ConversationInfoBean;
import com.briteto.roamtool.bean.InitApiBean;
import com.briteto.roamtool.bean.MsLimitBean;
import com.briteto.roamtool.bean.info.TurnsInfo;

import java.util.ArrayList;
import java.util.List;

public class RtConstants {

    /**
     * These are mutable globals, not constants; a change made anywhere is seen by every reader for
     * the life of the process.
     */
    public static boolean rightJoyStick = true;
    public static int rightJoyStickDelicacy = 1;

    /**
     * Connection status codes run consecutively from 8193 to 8197; compare against these names
     * rather than the raw numbers.
     */
    public static final int RTC_CONNECT_SUCCESS = 8193;
    public static final int RTC_CONNECT_DISCONNECT = 8194;
    public static final int RTC_CONNECT_CLOSE = 8195;
    public static final int RTC_CONNECT_FAILED = 8196;
    public static final int RTC_CONNECT_OTHER_STATUS = 8197;
    public static final String TAG_LOGIN_MS = "sign_in";
    public static final String TAG_ANDROID_MS = "UA";
    public static final String TAG_FORM_CLIENT = "CLI";
    public static final String TAG_ROOM_CON = "room";
    public static final String TAG_REMOTE_CON = "device";
    /**
     * Error codes run from 4097 to 4103, a range separate from the connection statuses above.
     */
    public static final int TYPE_REMOTE_ERROR_OTHER = 4097;
    public static final int TYPE_REMOTE_REFUSE_APPLY = 4098;
    public static final int TYPE_REMOTE_CONNECT_RTC_FAIL  = 4099;
    public static final int TYPE_JOIN_ROOM_FAIL = 4100;
    public static final int TYPE_SETTING_FAIL = 4101;
    public static final int TYPE_REMOTE_PSW_VERIFY_PSW_FAIL = 4102;
    public static final int TYPE_REMOTE_PSW_VERIFY_ERROR = 4103;
    public static final String VIDEO_CODEC_H265 = "H265";
    public static final String VIDEO_CODEC_H264 = "H264";

    //游戏操作模式
    public static final int ctrl_mode_game_pad = 0x3001;//手柄模式
    /**
     * Control modes are consecutive from 0x3001 to 0x3005; the case of the X in a Java hex literal
     * makes no difference.
     */
    public static final int ctrl_mode_key_mouse = 0X3002;//键鼠模式
    public static final int ctrl_mode_full_key_board = 0X3003;//全键模式
    public static final int ctrl_mode_custom_game_pad = 0x3004;//自定义手柄模式
    public static final int ctrl_mode_custom_key_mouse = 0x3005;//自定义键鼠模式

    /**
     * Both stay null until some caller assigns them.
     */
    public static String serverDeviceId;
    public static String roomDeviceId;

    public static final String GAME_MODE_DEVICE = "device";
    public static final String GAME_MODE_ROOM = "room";
    public static final String GAME_MODE_CLOUD = "cloud";
    public static final String GAME_MODE_EMULATOR = "emulator";
    public static final String GAME_MODE_H5 = "h5";

    public static final int AD_TYPE_0 = 0;
    public static final int AD_TYPE_1_BD = 1;
    public static final int AD_TYPE_2_CSJ = 2;
    public static final int AD_TYPE_3_SMATO = 3;
    public static final int AD_TYPE_4_CSJ_REWARD = 4;
    public static final int AD_TYPE_5_BLOOM = 5;

    public static ConversationInfoBean conversationInfoBean;

    /**
     * Starts empty, which matches none of the GAME_MODE_* values until a mode is set.
     */
    public static String  gameMode = "";
    public static int bs_render_type = 1;

    /**
     * initApiBean, cloudConfig, msLimitBean, conversationInfoBean and turnsInfo all start null, so
     * readers must check before use.
     */
    public static InitApiBean initApiBean;

    public static CloudConfig cloudConfig;

    //记录组合键组合码
    public static int KEYBOARD_COMBINE_CODE_CTRL_ALT_DEL = 0x1000000;
    /**
     * This group runs from 0x1000000 to 0x1000003, rising by one; unlike the other codes these are
     * not final and can be reassigned at runtime.
     */
    public static int KEYBOARD_COMBINE_CODE_TASK_MANAGER = 0x1000001;
    public static int KEYBOARD_COMBINE_CODE_RESOURCE_MANAGER = 0x1000002;
    public static int KEYBOARD_COMBINE_CODE_CUSTOM = 0x1000003;

    public static MsLimitBean msLimitBean;

    /**
     * Tokens and names start as empty strings rather than null, so string calls on them do not
     * throw before they are filled in.
     */
    public static String userToken = "";
    public static String userTokenOld = "";
    public static String sc_id = "";
    public static String gameName = "";

    public static TurnsInfo turnsInfo;

    /**
     * Collects nine permission names and hands them to PermissionUtil as one array; some of them,
     * such as INTERNET, are normal permissions that the platform grants at install time rather
     * than through a prompt.
     */
    static public final void requestPermission(Activity act) {
        List<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.INTERNET);
        permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.VIBRATE);
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        PermissionUtil.requestPermission(act, permissions.toArray(new String[0]));
    }


    /**
     * Each new instance gets decode_type 2 and decode_format "auto"; the static cloudConfig field
     * stays null until one is created and assigned.
     */
    public static class CloudConfig {
        //设置视频解码类型
        public int decode_type = 2;

        //设置解码器格式
        public String decode_format = "auto";
    }

}
