/*
 * Extends PopupWindow so the popup wraps its content and show calls throw no exceptions; any
 * exception from showing is caught and discarded, and the popup then does not appear. Each
 * positioning helper does nothing if the popup is already showing. Otherwise it places the popup
 * by gravity or relative to an anchor, then starts an optional countdown that reports ticks to a
 * listener and dismisses the popup when it ends. It also holds a single tag and integer-keyed
 * tags.
 */
package com.miretix.windows;

import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class FloatPopupWin extends PopupWindow {

    private Object tag;

    private SparseArray tags;

    /**
     * 0 disables the countdown; setAutoCancel sets this value and the listener.
     */
    private int autoCancelMillis;

    /**
     * Holds the content view, which is used for measuring, for findViewById, and as the parent
     * token in showAtLocation.
     */
    private View anchorView;

    public interface OnAutoCancelListener {

        void onTick(long millisUntilFinished);

        void onFinish();

    }

    private OnAutoCancelListener autoCancelListener;

    private CountDownTimer autoCancelTimer;

    public FloatPopupWin(View contentView) {
        // -2 is wrap content for width and height; this constructor makes the popup non-focusable.
        super(contentView, -2, -2, false);
        this.autoCancelMillis = 0;
        this.tags = new SparseArray();
        this.anchorView = contentView;
    }

    public FloatPopupWin(View contentView, boolean focusable) {
        super(contentView, -2, -2, focusable);
        this.autoCancelMillis = 0;
        this.tags = new SparseArray();
        this.anchorView = contentView;
    }

    public void dismiss() {
        if (isShowing())
            super.dismiss();
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * The view argument is only checked for null; the lookup always searches the content view by
     * id.
     */
    public <T extends View> T getView(T view, int id) {
        T t = null;
        if (view == null) {
            return t;
        } else {
            if (this.anchorView != null)
                return this.anchorView.findViewById(id);
            else
                return null;
        }
    }

    public void setAutoCancel(int millis, OnAutoCancelListener listener) {
        this.autoCancelMillis = millis;
        this.autoCancelListener = listener;
    }

    public void setClickCancel() {
        // Any touch on the content dismisses the popup, and returning false still lets the content
        // handle the touch; this replaces any earlier touch listener.
        getContentView().setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (FloatPopupWin.this.isShowing()) {
                    FloatPopupWin.this.dismiss();
                }

                return false;
            }
        });
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showAsDropDown(View anchor) {
        try {
            super.showAsDropDown(anchor);
        } catch (Exception e) {
        }
    }

    public void showAtBottom(View anchor, int xOffset, int yOffset) {
        if (!isShowing()) {
            // 80 is Gravity.BOTTOM, passed to the four-argument showAsDropDown overload, which
            // also catches exceptions.
            showAsDropDown(anchor, xOffset, yOffset, Gravity.BOTTOM);
            startAutoCancelTimer();
        }
    }

    public void showAtBottomCenter(View anchor, int xOffset, int yOffset) {
        if (!isShowing()) {
            // Measuring with 0, an unspecified spec, gives the content's natural size before it is
            // shown. Example: an anchor at x 100 with width 200 and a popup 120 wide gives x = 100
            // + 100 - 60 = 140.
            this.anchorView.measure(0, 0);
            int i = this.anchorView.getMeasuredWidth();
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - i / 2 + xOffset, location[1] + anchor.getHeight() + yOffset);
            startAutoCancelTimer();
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        try {
            super.showAtLocation(parent, gravity, x, y);
        } catch (Exception e) {
        }
    }

    public void showAtTop(View anchor, int xOffset, int yOffset) {
        if (!isShowing()) {
            this.anchorView.measure(0, 0);
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOffset, location[1] - this.anchorView.getMeasuredHeight() + yOffset);
            startAutoCancelTimer();
        }
    }

    public void showAtTopCenter(View anchor, int xOffset, int yOffset) {
        if (!isShowing()) {
            this.anchorView.measure(0, 0);
            int i = this.anchorView.getMeasuredWidth();
            int j = this.anchorView.getMeasuredHeight();
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            // Subtracting the popup height places its bottom edge on the anchor's top edge.
            showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - i / 2 + xOffset, location[1] - j + yOffset);
            startAutoCancelTimer();
        }
    }

    public void showBottomCenter(int x, int y) {
        if (!isShowing()) {
            // x and y are offsets from the gravity position.
            showAtLocation(this.anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, x, y);
            startAutoCancelTimer();
        }
    }

    public void showBottomLeft(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.BOTTOM | Gravity.START, x, y);
            startAutoCancelTimer();
        }
    }

    public void showBottomRight(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.BOTTOM | Gravity.END, x, y);
            startAutoCancelTimer();
        }
    }

    public void showCenter() {
        if (!isShowing()) {
            // 17 centres the popup on both axes with no offset.
            showAtLocation(this.anchorView, Gravity.CENTER, 0, 0);
            startAutoCancelTimer();
        }
    }

    public void showCenterLeft(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.CENTER_VERTICAL | Gravity.START, x, y);
            startAutoCancelTimer();
        }
    }

    public void showCenterRight(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.CENTER_VERTICAL | Gravity.END, x, y);
            startAutoCancelTimer();
        }
    }

    public void showTopCenter(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, x, y);
            startAutoCancelTimer();
        }
    }

    public void showTopLeft(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.TOP | Gravity.START, x, y);
            startAutoCancelTimer();
        }
    }

    public void showTopRight(int x, int y) {
        if (!isShowing()) {
            showAtLocation(this.anchorView, Gravity.TOP | Gravity.END, x, y);
            startAutoCancelTimer();
        }
    }

    public void update(int x, int y) {
        update(x, y, -2, -2, true);
    }

    public Object getTag(int key) {
        return this.tags.get(key);
    }

    public void setTag(int key, Object value) {
        this.tags.put(key, value);
    }

    public void showAsDropDown(View anchor, int xOffset, int yOffset) {
        try {
            super.showAsDropDown(anchor, xOffset, yOffset);
        } catch (Exception e) {
        }
    }

    private void startAutoCancelTimer() {
        // A new timer starts only when millis is positive, ticking every 1000 ms; the callbacks
        // call the listener without a null check, so setAutoCancel must supply one. A timer left
        // from an earlier show is cancelled first.
        if (this.autoCancelTimer != null)
            this.autoCancelTimer.cancel();
        if (this.autoCancelMillis > 0)
            this.autoCancelTimer = new CountDownTimer(this.autoCancelMillis, 1000L) {
                public void onFinish() {
                    // Clears the reference, tells the listener, then dismisses the popup if it is
                    // still showing.
                    FloatPopupWin.this.autoCancelTimer.cancel();
                    FloatPopupWin.this.autoCancelTimer = null;
                    FloatPopupWin.this.autoCancelListener.onFinish();
                    if (FloatPopupWin.this.isShowing()) {
                        FloatPopupWin.this.dismiss();
                    }
                }

                public void onTick(long millisUntilFinished) {
                    FloatPopupWin.this.autoCancelListener.onTick(millisUntilFinished);
                }
            }
                    .start();
    }

    public void showAsDropDown(View anchor, int xOffset, int yOffset, int gravity) {
        try {
            super.showAsDropDown(anchor, xOffset, yOffset, gravity);
        } catch (Exception e) {
        }
    }

}
