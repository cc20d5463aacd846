/*
 * Hosts a given view inside its own overlay window from WindowManager, lets the user drag that
 * window, and on release snaps it to the nearest screen side. The constructor adds the window at
 * once, centred vertically and hidden, so show and hide only toggle visibility and destory removes
 * it. onTouchEvent records the raw finger position and moves the window once the finger travels
 * past a third of its size. A release with almost no horizontal travel counts as a click for
 * winClickListener.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 可以吸附到两边的
 */
public class FloatScrollWindow extends FrameLayout {

    /**
     * Size of the hosted view and of the window, fixed at construction and used for the drag
     * threshold and the edge positions.
     */
    private final int width;
    private final int height;
    private int screenWidth;
    private int screenHeight;

    private WindowManager windowManager;

    //我们自己实现的拖动逻辑，拖动完了，scroll会吸附到左边或者右边
    private WindowManager.LayoutParams layoutParams;
    /**
     * Finger position inside the window at ACTION_DOWN; subtracting it from the raw position keeps
     * the same point of the window under the finger.
     */
    private float touchStartX;
    private float touchStartY;
    private float rawX;
    private float rawY;
    private boolean dragging;

    private OnClickListener winClickListener;

    public FloatScrollWindow(Context context, View view, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;

        addView(view, new FrameLayout.LayoutParams(width, height));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        Point point = new Point(widthPixels, heightPixels);
        screenWidth = point.x;
        screenHeight = point.y;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // The overlay window type depends on the API level; either type needs the app to hold the
        // overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Not focusable, so focus and key events stay with the window behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = width;
        layoutParams.height = height;
        // Vertically centred: with screenHeight 1920 and height 200, y is 860.
        layoutParams.y = (screenHeight - height) >> 1;

        windowManager.addView(this, layoutParams);

        hide();
    }

    /**
     * Comparing the left edge with half the screen minus half the width is the same as comparing
     * centres; e.g. screenWidth 1080 and width 200 give a threshold of 440.
     */
    private void snapToNearestEdge() {
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        if (xy[0] < (screenWidth / 2) - (getWidth() / 2)) {
            moveToEdge(Gravity.START);
        } else {
            moveToEdge(Gravity.END);
        }
    }

    private void updatePosition() {
        WindowManager.LayoutParams params = layoutParams;
        params.x = (int) (rawX - touchStartX);
        // Shifts the window up by a twenty-fifth of the screen height, e.g. 76 pixels for 1920.
        params.y = (int) (rawY - touchStartY - (screenHeight / 25));
        windowManager.updateViewLayout(this, params);
    }

    /**
     * Hides the window and then removes it at once; show only changes visibility and does not add
     * the window again.
     */
    public void destory() {
        hide();
        windowManager.removeViewImmediate(this);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging is set, every move updates the window; before that a move must
                // exceed a third of the width or height, e.g. more than 33 pixels for a width of
                // 100.
                if (dragging || Math.abs(touchStartX - event.getX()) > width / 3 || Math.abs(touchStartY - event.getY()) > height / 3) {
                    updatePosition();
                } else {
                    break;
                }
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
                // A release without dragging and within 0.1 pixel of the start x counts as a
                // click.
                if (!dragging && Math.abs(touchStartX - event.getX()) < 0.1) {
                    if (null != winClickListener) {
                        winClickListener.onClick(this);
                    }
                } else {
                    if (dragging) {
                        snapToNearestEdge();
                    }
                    dragging = false;
                    touchStartX = touchStartY = 0;
                }
                break;
        }
        return true;
    }

    private void moveToEdge(int gravity) {
        switch (gravity) {
            case Gravity.END:
                // Right edge: x is screenWidth minus width, so the window's right side meets the
                // screen's.
                layoutParams.x = screenWidth - width;
                break;
            case Gravity.TOP:
                layoutParams.y = 0;
                break;
            case Gravity.START:
                layoutParams.x = 0;
                break;
            case Gravity.BOTTOM:
                layoutParams.y = screenHeight - height;
                break;
        }
        windowManager.updateViewLayout(this, layoutParams);
    }

    public void setOnWinClickListener(OnClickListener winClickListener) {
        this.winClickListener = winClickListener;
    }

    public void show() {
        if (isShown()) {
            return;
        }

        setVisibility(VISIBLE);
    }
}
