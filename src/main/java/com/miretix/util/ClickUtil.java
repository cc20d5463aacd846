/*
 * Counts back-key presses and taps in static fields shared by every instance; each instance holds
 * only the number of presses it needs.
 */
package com.miretix.util;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * 连击工具：返回键连按退出、单击/双击区分、防快速点击
 */
public class ClickUtil {
    /**
     * 连按的间隔上限
     */
    private static final long INTERVAL = 2000;
    private static long lastKeyTime;
    private static int keyCount;
    private static long lastClickTime;

    private final int clicks;

    private ClickUtil(int clicks) {
        this.clicks = clicks;
    }

    /**
     * @param clicks 触发所需的连按次数
     */
    public static ClickUtil build(int clicks) {
        return new ClickUtil(clicks);
    }

    /**
     * 返回键连按clicks次后关闭Activity
     */
    public boolean isExit(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // Every back key returns true, even before the count is reached, and reaching the count
        // resets it before finishing.
        if (count() >= clicks) {
            keyCount = 0;
            activity.finish();
        }
        return true;
    }

    /**
     * 返回键：未满clicks次回调onSingleClick，满clicks次回调onDoubleClick
     */
    public boolean isExit(int keyCode, ClickSumListener listener) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (count() >= clicks) {
            keyCount = 0;
            listener.onDoubleClick();
        } else {
            listener.onSingleClick();
        }
        return true;
    }

    /**
     * 距上次点击不足ms毫秒返回true
     */
    public boolean isFastClick(int ms) {
        long now = System.currentTimeMillis();
        // The time is stored even for a fast click, so with ms of 500, taps every 300 ms are all
        // fast after the first.
        boolean fast = now - lastClickTime < ms;
        lastClickTime = now;
        return fast;
    }

    private int count() {
        long now = System.currentTimeMillis();
        // The gap is measured from the previous press, not the first: presses at 0, 1500 and 3000
        // ms count 1, 2, 3, while a gap of 2000 ms or more restarts the count at 1.
        keyCount = now - lastKeyTime < INTERVAL ? keyCount + 1 : 1;
        lastKeyTime = now;
        return keyCount;
    }

    public interface ClickSumListener {
        void onSingleClick();

        void onDoubleClick();
    }
}
