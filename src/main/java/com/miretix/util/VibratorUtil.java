/*
 * Static wrapper around the system Vibrator with an on/off switch saved through SPUtil under
 * "isEnableVibrator". init has to run first: until then vibrator is null, so the vibrate methods
 * do nothing and toggle can't save its state.
 */
package com.miretix.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 功能：震动工具类 <br>
 * 需要权限：android.permission.VIBRATE <br>
 */
public class VibratorUtil {

    private static Vibrator vibrator;

    private static boolean enabled = true;

    /**
     * Kept only so toggle can save the switch.
     */
    private static Context context;

    public static boolean init(Context context) {
        // 获取系统震动服务
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        VibratorUtil.context = context;

        // The saved switch is not read when the device has no vibrator service.
        if (vibrator == null) {
            return false;
        }

        // 读取开关状态
        enabled = (Boolean) SPUtil.getSP(context, "isEnableVibrator", enabled);

        return true;
    }

    public static boolean isEnable() {
        return enabled;
    }

    /**
     * Unlike toggle, this neither saves the value nor stops a running vibration.
     */
    public static void setIsEnable(boolean isEnable) {
        enabled = isEnable;
    }

    public static void toggle() {
        enabled = !enabled;
        // 存储开关状态
        if (context != null) {
            SPUtil.setSP(context, "isEnableVibrator", enabled);
        }
        // Turning it off also stops any vibration already running, including a repeating pattern.
        if (!enabled) {
            vibratorCancel();
        }
    }

    /**
     * 震动milliseconds毫秒
     *
     * @param milliseconds
     */
    public static void vibrate(long milliseconds) {
        if (vibrator != null && enabled) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * 取消震动
     */
    public static void vibratorCancel() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * 按照pattern参数描述的的模式震动
     *
     * @param pattern{不震动的时间，震动的时间，不震动的时间，震动的时间...}
     * @param isRepeat{重复开始的索引，-1不重复震}
     */
    public static void vibrate(long[] pattern, int isRepeat) {
        // isRepeat is the index in pattern to loop back to; -1 plays it once.
        if (vibrator != null && enabled) {
            vibrator.vibrate(pattern, isRepeat);
        }
    }

}
