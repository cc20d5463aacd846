package com.briteto.roamtool.handler;

import android.widget.ImageView;

/**
 * 远程设备串流的模拟鼠标图标：画面下发的光标位置(按热点偏移)移动图标
 */
public class KeyMouseTouchListener {
    private static KeyMouseTouchListener instance;

    private ImageView ivMouse;
    private boolean isShowFeedback;
    private float hotX, hotY;

    private KeyMouseTouchListener() {
    }

    public static synchronized KeyMouseTouchListener getInstance() {
        if (instance == null) {
            instance = new KeyMouseTouchListener();
        }
        return instance;
    }

    public void setIvMouse(ImageView ivMouse) {
        this.ivMouse = ivMouse;
    }

    /**
     * show 为 true 时 x、y 是光标图标的热点；否则是光标在屏幕上的位置
     */
    public void setMouseFeedbackValue(boolean show, float x, float y) {
        if (show) {
            isShowFeedback = true;
            hotX = x;
            hotY = y;
        } else if (ivMouse != null) {
            ivMouse.setTranslationX(x - (isShowFeedback ? hotX : 0));
            ivMouse.setTranslationY(y - (isShowFeedback ? hotY : 0));
        }
    }
}
