package com.briteto.roamtool.handler;

import android.widget.ImageView;

/**
 * 串流画面上的模拟鼠标图标：远端下发光标在屏幕上的位置或光标图标的热点，图标放在光标处(显示图标时按热点偏移)。
 * 云游戏的 cgKeyMouseTouchListener 在此之上把触摸转成鼠标
 */
public class KeyMouseTouchListener {
    private static KeyMouseTouchListener instance;

    protected ImageView ivMouse;
    protected boolean isShowFeedback;
    protected float hotX, hotY;
    protected float mouseX = -1, mouseY = -1;

    protected KeyMouseTouchListener() {
    }

    public static synchronized KeyMouseTouchListener getInstance() {
        if (instance == null) {
            instance = new KeyMouseTouchListener();
        }
        return instance;
    }

    public void setIvMouse(ImageView ivMouse) {
        this.ivMouse = ivMouse;
        mouseX = -1;
        mouseY = -1;
    }

    /**
     * With isIcon, x and y are the hot spot of the game's cursor icon; otherwise they are the
     * cursor's place on screen.
     */
    public void setMouseFeedbackValue(boolean isIcon, float x, float y) {
        if (isIcon) {
            isShowFeedback = true;
            hotX = x;
            hotY = y;
        } else {
            mouseX = x;
            mouseY = y;
        }
        moveIcon();
    }

    protected void moveIcon() {
        if (ivMouse == null || mouseX < 0) return;
        float offsetX = isShowFeedback ? hotX : 0;
        float offsetY = isShowFeedback ? hotY : 0;
        ivMouse.setTranslationX(mouseX - offsetX);
        ivMouse.setTranslationY(mouseY - offsetY);
    }
}
