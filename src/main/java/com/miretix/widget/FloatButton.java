/*
 * Shows a text button that the user drags around its parent by laying it out directly in
 * onTouchEvent, docks it to the left or right edge on release, and treats a short, still touch as
 * a click. A click flips checked and calls setSelected, which reaches dispatchSetSelected, where
 * the text swaps between textOn and textOff, is re-wrapped and the listener is told. The drag
 * bounds come from screenWidth and screenHeight, which onLayout refreshes before any touch can use
 * them, so the inner DragHelper reads those outer fields directly. Each time it is shown, the view
 * squares itself once after layout.
 */
package com.miretix.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import com.miretix.util.AnimationUtil;
import com.miretix.util.StatusBarUtil;

/**
 * Draggable floating button that docks to the nearest side of the screen and
 * switches between the custom:textOn and custom:textOff texts when clicked.
 */

public class FloatButton extends AppCompatTextView {

    /**
     * Drag bounds in pixels, refreshed by every onLayout; screenHeight has the status and title
     * bar heights taken off.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Mirrors the selected state so performClick can toggle it; setSelected keeps it in step when
     * the state is set from elsewhere.
     */
    private boolean checked;
    /**
     * Read from the custom XML namespace; either may be null, and then that state leaves the
     * current text unchanged.
     */
    private String textOn;
    private String textOff;
    private OnSelectedChangeListener listener;
    private DragHelper dragHelper;

    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            textOn = attrs.getAttributeValue("http://com.miretix.widget", "textOn");
            textOff = attrs.getAttributeValue("http://com.miretix.widget", "textOff");
            // The off text is shown first because checked starts false; the on text is used only
            // when no off text is given.
            if (null != textOff) {
                setText(textOff);
            } else if (null != textOn) {
                setText(textOn);
            }
        }

        dragHelper = new DragHelper(this);

        setGravity(Gravity.CENTER);
        // Wraps whichever text was set, so a long label starts out in short rows.
        wrapText();
        // Half transparent at rest; DragHelper fades the button to opaque while it is touched and
        // back to half on release.
        setAlpha(0.5f);
    }

    /**
     * Reached through View.setSelected, so a selection change made by a click or by code swaps the
     * text, re-wraps it and then notifies the listener.
     */
    @Override
    protected void dispatchSetSelected(boolean selected) {
        if (selected) {
            if (null != textOn) {
                setText(textOn);
                wrapText();
            }
        } else {
            if (null != textOff) {
                setText(textOff);
                wrapText();
            }
        }

        if (null != listener) {
            listener.onSelectedChange(selected);
        }
    }

    /**
     * Refreshes the drag bounds on every layout pass, so a size or orientation change is picked up
     * before the next drag.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateScreenSize();
    }

    /**
     * All touches go to DragHelper, which always consumes them; clicks are raised by DragHelper
     * itself rather than by the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return dragHelper.handleTouch(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Each time the view becomes visible it moves in front of its siblings and, after the next
        // layout, makes itself square using its larger side, e.g. 120 by 80 becomes 120 by 120.
        if (visibility == VISIBLE) {
            bringToFront();
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int w = FloatButton.this.getWidth();
                    int h = FloatButton.this.getHeight();
                    if (w > h) {
                        ViewGroup.LayoutParams lp = FloatButton.this.getLayoutParams();
                        lp.width = w;
                        lp.height = w;
                        FloatButton.this.setLayoutParams(lp);
                    } else if (h > w) {
                        ViewGroup.LayoutParams lp = FloatButton.this.getLayoutParams();
                        lp.width = h;
                        lp.height = h;
                        FloatButton.this.setLayoutParams(lp);
                    }
                    // Removed after the first callback, so the squaring runs once per show and
                    // does not react to its own setLayoutParams.
                    FloatButton.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Splits the text into rows of getMinEms() characters joined by newlines, only when that value
     * is not -1 and the text is longer; for a minimum of 3 and ABCDEFG, len is 2, the remainder
     * makes row 3, and ABC, DEF and G are joined by two newlines with none after the last.
     */
    private void wrapText() {
        int eles = getMinEms();
        if (eles != -1 && getText().length() > eles) {
            String s = getText().toString();
            StringBuilder wrapped = new StringBuilder();
            int len = getText().length() / eles;
            int mCur;
            int row = getText().length() % eles == 0 ? len : len + 1;
            for (int i = 1; i <= row; i++) {
                //每一行使用"\n"进行换行，但是最后一行不加"\n"
                if (i != 1) {
                    wrapped.append("\n");
                }
                mCur = eles * i;
                // On the last row the end index is cut back to the text length so substring does
                // not run past the end.
                if (row == i && mCur != getText().length()) {
                    mCur = getText().length();
                }
                wrapped.append(s.substring(eles * (i - 1), mCur));
            }
            setText(wrapped);
        }
    }

    /**
     * Toggles the checked state before the superclass runs, so any OnClickListener already sees
     * the new selection and text.
     */
    @Override
    public boolean performClick() {
        checked = !checked;
        setSelected(checked);
        return super.performClick();
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps checked in step when selection is set from code, so the next click toggles from the
     * real state.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        this.checked = selected;
    }

    /**
     * Casts the context to Activity, so the button must be inflated with an Activity context or
     * this throws ClassCastException on the first layout.
     */
    private void updateScreenSize() {
        int titleheight = StatusBarUtil.getTitleBarHeight((Activity) getContext()) + StatusBarUtil.getStatusBarHeight((Activity) getContext());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels - titleheight; //全屏下有状态栏，所以要在screen高度中减去状态栏高度
    }

    /**
     * Moves the view by calling layout directly with the finger's raw-coordinate deltas, clamped
     * to the outer screen bounds; lastRawX and lastRawY hold the previous event position, while
     * downRawX, downRawY and downTime keep the press for click detection.
     */
    class DragHelper {

        private int lastRawX;
        private int lastRawY;
        private int downRawX;
        private int downRawY;
        private long downTime;
        private View view;

        public DragHelper(View view) {
            this.view = view;
        }

        public boolean handleTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();

                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();

                    AnimationUtil.alpha(view, 250, 1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas are taken from the previous event, not from the press, so each move
                    // applies only the new motion.
                    int dX = (int) event.getRawX() - lastRawX;
                    int dY = (int) event.getRawY() - lastRawY;

                    int l = view.getLeft() + dX;
                    int b = view.getBottom() + dY;
                    int r = view.getRight() + dX;
                    int t = view.getTop() + dY;

                    //下面判断移动是否超出屏幕
                    if (l < 0) {
                        l = 0;
                        r = l + view.getWidth();
                    }
                    if (t < 0) {
                        t = 0;
                        b = t + view.getHeight();
                    }
                    // Each overflowing edge is pinned and the opposite edge recomputed from the
                    // size; e.g. with screenWidth 1080, width 100 and r at 1100, r becomes 1080
                    // and l becomes 980.
                    if (r > screenWidth) {
                        r = screenWidth;
                        l = r - view.getWidth();
                    }
                    if (b > screenHeight) {
                        b = screenHeight;
                        t = b - view.getHeight();
                    }

                    // Places the view without changing its layout params, so the move lasts only
                    // until the next layout; ACTION_UP writes margins to keep the docked spot.
                    view.layout(l, t, r, b);
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    view.postInvalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Docks by the horizontal centre: a centre at or left of half the screen docks
                    // to x 0, otherwise to screenWidth minus the width, keeping the current top.
                    int viewX = (int) (view.getX() + view.getWidth() / 2);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    if (viewX <= screenWidth / 2f) {
                        lastRawX = 0; // 设置好停靠的位置
                        view.layout(0, getTop(), getWidth(), getBottom());

                        // The margins store the docked position in the layout params, so a parent
                        // that honours margins keeps the view there on its next layout pass.
                        lp.setMargins(0, getTop(), 0, 0);
                    } else {
                        lastRawX = screenWidth - view.getWidth(); // 设置好停靠的位置
                        view.layout(lastRawX, getTop(), screenWidth, getBottom());

                        lp.setMargins(lastRawX, getTop(), 0, 0);
                    }

                    view.setLayoutParams(lp);
                    view.postInvalidate();

                    AnimationUtil.alpha(view, 250, 0.5f);

                    long upTime = System.currentTimeMillis();
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    // 如果手指离开屏幕时，触摸点与手指按下的点距离小于5,且与手指按下的时间间隔小于300ms
                    if (((upTime - downTime) < 300) && Math.abs(upX - downRawX) < 5 && Math.abs(upY - downRawY) < 5) {
                        performClick();   //调用点击时间
                    }
                    break;
                default:
                    break;
            }
            // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this view.
            return true;
        }

    }

    /**
     * Called from dispatchSetSelected with the new selected state after the text has been updated.
     */
    public interface OnSelectedChangeListener {
        void onSelectedChange(boolean on);
    }

}
