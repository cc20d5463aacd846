/*
 * Shows a view as an overlay by adding it straight to the WindowManager, with layout parameters
 * set in the constructor and changed by chained setters before show. The hidden flag ensures add
 * and remove calls alternate, so show and cancel are safe to repeat.
 */
package com.miretix.windows;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FloatWindow {

    private View contentView;

    private boolean hidden = true;

    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;

    public FloatWindow(Context context) {
        this.windowManager = ((WindowManager) context.getSystemService("window"));
        this.layoutParams = new WindowManager.LayoutParams();
        // 2005 is TYPE_TOAST, -3 is PixelFormat.TRANSLUCENT, 8 is FLAG_NOT_FOCUSABLE, 49 is top
        // with horizontal centring; the window is full width and wraps its height.
        this.layoutParams.type = 2005;
        this.layoutParams.format = -3;
        this.layoutParams.flags = 8;
        this.layoutParams.gravity = 49;
        this.layoutParams.width = -1;
        this.layoutParams.height = -2;
    }

    /**
     * The box starts at the content's position in its window and ends at its measured size, with
     * the right edge extended a further 500 px; the event's view-local coordinates are compared
     * against it.
     */
    private boolean isTouchOutside(MotionEvent event) {
        if (this.contentView != null) {
            int[] location = new int[2];
            this.contentView.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            int width = x + this.contentView.getMeasuredWidth() + 500;
            int height = y + this.contentView.getMeasuredHeight();
            return (event.getX() <= x) || (event.getX() >= width) || (event.getY() <= y) || (event.getY() >= height);
        } else {
            return false;
        }
    }

    public void cancel() {
        if ((this.contentView != null) && (!this.hidden)) {
            this.hidden = true;
            // The view is removed synchronously, so it is gone from the window when this returns.
            this.windowManager.removeViewImmediate(this.contentView);
        }
    }

    public FloatWindow setContent(View view) {
        this.contentView = view;
        this.contentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // True consumes touches outside the box; false passes inside touches on to the
                // content.
                return FloatWindow.this.isTouchOutside(event);
            }
        });
        return this;
    }

    public FloatWindow setGravity(int gravity) {
        this.layoutParams.gravity = gravity;
        // Setting a gravity also switches width from match parent to wrap content.
        this.layoutParams.width = -2;
        return this;
    }

    public FloatWindow setMargin(float verticalMargin, float horizontalMargin) {
        this.layoutParams.verticalMargin = verticalMargin;
        this.layoutParams.horizontalMargin = horizontalMargin;
        return this;
    }

    public void show() {
        if ((this.contentView != null) && (this.hidden)) {
            this.hidden = false;
            this.windowManager.addView(this.contentView, this.layoutParams);
        }
    }

    public void update(View view, ViewGroup.LayoutParams params) {
    	// Applies the given params directly; the stored layoutParams are not changed.
    	this.windowManager.updateViewLayout(view, params);
    }
}
