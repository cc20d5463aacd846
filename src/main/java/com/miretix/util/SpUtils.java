/*
 * Keeps the virtual-button visibility flag in preferences through SPUtil, using the application
 * context stored by setContext. setContext must run before either accessor.
 */
package com.miretix.util;

import android.content.Context;

/**
 * 游戏界面设置的存取，setContext需在Application中先调用
 */
public class SpUtils {
    private static final String VIRTUAL_BUTTON_STATE = "virtual_button_state";
    private static Context context;

    public static void setContext(Context context) {
        SpUtils.context = context.getApplicationContext();
    }

    /**
     * 虚拟按键显示状态 1显示 0隐藏
     */
    public static int getVirtual_Button_STATE() {
        // Returns 1 when the flag was never set. The int default makes SPUtil read the value as an
        // int.
        return (int) SPUtil.getSP(context, VIRTUAL_BUTTON_STATE, 1);
    }

    public static void setVirtual_Button_STATE(int state) {
        SPUtil.setSP(context, VIRTUAL_BUTTON_STATE, state);
    }
}
