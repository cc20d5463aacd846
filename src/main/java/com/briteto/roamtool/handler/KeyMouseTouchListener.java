/*
 * Turns touches on a panel into a mouse sent through the rt2 engine's controller protocol, and
 * moves a cursor image to where the remote reports its cursor. onTouch records the touch as a
 * fraction of the view's size, then presses the primary button on down, releases it on up or
 * cancel, and sends a move otherwise. Every send pairs the last recorded fraction with the current
 * button mask. Cursor reports arrive through setMouseFeedbackValue, which stores either the hot
 * spot or the position and then repositions the image.
 */
package com.briteto.roamtool.handler;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.briteto.jyengine.input.InputBase;
import com.briteto.roamtool.rt2.RtWhaleCloud;

/**
 * 串流画面上的模拟鼠标图标：远端下发光标在屏幕上的位置或光标图标的热点，图标放在光标处(显示图标时按热点偏移)。
 * 触摸区当鼠标：经 rt2 引擎(RtWhaleCloud)发给被控端；云游戏的 cgKeyMouseTouchListener 在此之上改发给 WhaleCloud
 */
public class KeyMouseTouchListener implements View.OnTouchListener {
    /**
     * Created lazily by getInstance; the cloud-game subclass keeps its own separate instance.
     */
    private static KeyMouseTouchListener instance;

    protected ImageView ivMouse;
    protected boolean isShowFeedback;
    protected float hotX, hotY;
    /**
     * -1 means no cursor position has been reported yet, and moveIcon leaves the image alone until
     * one arrives.
     */
    protected float mouseX = -1, mouseY = -1;
    /**
     * Bit mask of the held mouse buttons, sent with every packet.
     */
    protected int buttons;
    /**
     * Touch position divided by the view's width and height.
     */
    private float touchX, touchY;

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
        // A new image waits for the next cursor report instead of taking the old position.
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

    /**
     * 屏幕上的鼠标键按下或抬起，位置是最后触摸处
     */
    public void sendMouseButton(int button, boolean down) {
        // Sets or clears only the given bit; for example, BUTTON_PRIMARY down turns 0 into 1, and
        // up turns 1 back into 0 while other held bits stay set.
        buttons = down ? (buttons | button) : (buttons & ~button);
        sendButtons(down);
    }

    /**
     * 鼠标键状态(buttons)变了，发给被控端
     */
    protected void sendButtons(boolean down) {
        sendMouse(InputBase.INPUT_TYPE_BUTTON);
    }

    /**
     * 光标跳到手指处(按触摸区的比例)，按下到抬起之间按住左键；图标随被控端回报的光标位置移动
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Math.max keeps a view not yet laid out (width 0) from dividing by zero; a touch at x 540
        // on a 1080-wide view gives 0.5.
        touchX = event.getX() / Math.max(1, view.getWidth());
        touchY = event.getY() / Math.max(1, view.getHeight());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            sendMouseButton(MotionEvent.BUTTON_PRIMARY, true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            sendMouseButton(MotionEvent.BUTTON_PRIMARY, false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            sendMouse(InputBase.INPUT_TYPE_MOVE);
        }
        return true;
    }

    private void sendMouse(byte type) {
        ControllerProtocol protocol = RtWhaleCloud.getInstance().getControllerProtocol();
        // Without a protocol, the input is dropped.
        if (protocol != null) protocol.sendMouseOrder(type, touchX, touchY, buttons);
    }

    protected void moveIcon() {
        // The image's top-left is the cursor minus the hot spot; cursor 300,200 with hot spot 8,4
        // puts it at 292,196.
        if (ivMouse == null || mouseX < 0) return;
        float offsetX = isShowFeedback ? hotX : 0;
        float offsetY = isShowFeedback ? hotY : 0;
        ivMouse.setTranslationX(mouseX - offsetX);
        ivMouse.setTranslationY(mouseY - offsetY);
    }
}
