/*
 * Builds Android view backgrounds and text colors in code. The two createBgPress and two
 * createColorPress overloads each make a two-entry StateListDrawable or ColorStateList: one
 * framework state attribute maps to the "pressed" value, and every other state gets the normal
 * value. getDrawable and getGradient produce rounded GradientDrawable shapes. All methods are
 * static and independent.
 */
package com.miretix.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

public class ShapeUtil {

    /**
     * Framework state attribute ids, meant to be passed as the state argument of the createBgPress
     * and createColorPress overloads.
     */
    public static int STATE_CHECKED = android.R.attr.state_checked;
    public static int STATE_PRESSED = android.R.attr.state_pressed;
    public static int STATE_SELECTED = android.R.attr.state_selected;


    /**
     * 根据图片生成点击背景
     */
    public static StateListDrawable createBgPress(Context context, int state, int pressId, int normalId) {
        // Order matters: StateListDrawable uses the first entry whose state set matches, and the
        // empty set matches every state, so the specific state must be added first.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{state}, ContextCompat.getDrawable(context, pressId));
        stateList.addState(new int[]{}, ContextCompat.getDrawable(context, normalId));
        return stateList;
    }

    /**
     * 根据颜色资源生成点击颜色
     */
    public static ColorStateList createColorPress(Context context, int state, int pressId, int normalId) {
        int[] colors = new int[]{
                ContextCompat.getColor(context, pressId),
                ContextCompat.getColor(context, normalId)
        };
        // state1[i] pairs with colors[i]; ColorStateList picks the first matching set, so the
        // empty array at index 1 is the fallback color.
        int[][] state1 = {new int[]{state}, new int[]{}};
        return new ColorStateList(state1, colors);
    }

    /**
     * 边框色及背景
     */
    public static GradientDrawable getDrawable(int backgroundColor, float radius, int strokeW, int strokeC) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(backgroundColor);
        gd.setCornerRadius(radius);
        // A stroke width of 0 skips setStroke and gives a borderless shape; strokeC is then
        // ignored.
        if (strokeW != 0) gd.setStroke(strokeW, strokeC);
        return gd;
    }

    /**
     * 渐变色
     */
    public static GradientDrawable getGradient(int color[], float radius, GradientDrawable.Orientation orientation) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColors(color);
        gd.setOrientation(orientation);
        return gd;
    }

    /**
     * 根据字符串生成点击颜色
     */
    public static ColorStateList createColorPress(int state, String pressC, String normalC) {
        // A missing leading '#' is added, so "FF0000" and "#FF0000" parse alike; malformed text
        // makes Color.parseColor throw IllegalArgumentException.
        int[] colors = new int[]{
                pressC.startsWith("#") ? Color.parseColor(pressC) : Color.parseColor(String.format("#%s", pressC)),
                normalC.startsWith("#") ? Color.parseColor(normalC) : Color.parseColor(String.format("#%s", normalC))
        };
        int[][] state1 = {new int[]{state}, new int[]{}};
        return new ColorStateList(state1, colors);
    }


    /**
     * 根据图片生成点击背景
     */
    public static StateListDrawable createBgPress(int state, Drawable pressId, Drawable normalId) {
        // Same first-match ordering as the resource overload, but the given Drawable instances are
        // used directly.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{state}, pressId);
        stateList.addState(new int[]{}, normalId);
        return stateList;
    }

}
