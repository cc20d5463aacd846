package com.briteto.roamtool.handler;

import android.widget.ImageView;

/**
 * The mouse cursor drawn over the game picture. The remote side reports either the cursor's
 * place on screen or the hot spot of the cursor icon it sent; the overlay image is put where the
 * cursor is, set back by the hot spot while the game's icon is shown.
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

    public float getMouseX() {
        return mouseX;
    }

    public float getMouseY() {
        return mouseY;
    }

    protected void moveIcon() {
        if (ivMouse == null || mouseX < 0) return;
        float offsetX = isShowFeedback ? hotX : 0;
        float offsetY = isShowFeedback ? hotY : 0;
        ivMouse.setTranslationX(mouseX - offsetX);
        ivMouse.setTranslationY(mouseY - offsetY);
    }
}
