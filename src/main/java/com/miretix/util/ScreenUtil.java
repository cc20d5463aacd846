/*
 * Converts dp to pixels and reads screen size and refresh rate. The width and height getters use
 * the display's real metrics, while the percent helpers use the resource display metrics, so the
 * two can give different pixel counts on the same screen.
 */
package com.miretix.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 is 27.5, plus 0.5 gives 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getWidthPixel(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }

    public static int getHeightPixel(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static float getDisplayRefreshRate(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRefreshRate();
    }

    /**
     * 屏幕宽度的百分比(0-100)换算成像素
     */
    public static float getHorizontalSizeByPercent(Context context, float percent) {
        // For example, 50 percent of a 1080-pixel width gives 540.0. Values outside 0 to 100 are
        // not clamped.
        return context.getResources().getDisplayMetrics().widthPixels * percent / 100f;
    }

    /**
     * 屏幕高度的百分比(0-100)换算成像素
     */
    public static float getVerticalSizeByPercent(Context context, float percent) {
        return context.getResources().getDisplayMetrics().heightPixels * percent / 100f;
    }
}
