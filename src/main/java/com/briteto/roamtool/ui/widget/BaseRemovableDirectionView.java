/*
 * Extends ConstraintLayout with the editing behaviour of RemovableViewHelper, forwarding its size,
 * layout, draw and touch calls to that helper, which records position and size in a ViewData and
 * owns the delete badge.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.briteto.roamtool.ui.widget.interfaces.OnDispatchTouchListener;
import com.briteto.roamtool.ui.widget.interfaces.ViewData;

/**
 * A d-pad frame that can be moved, zoomed, faded and deleted while the layout is edited. Then it
 * takes the touches itself, so its arrows do not.
 */
public class BaseRemovableDirectionView extends ConstraintLayout {

    private final RemovableViewHelper helper;

    public BaseRemovableDirectionView(Context context) {
        this(context, null);
    }

    public BaseRemovableDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RemovableViewHelper(this);
        // ViewGroups are marked will-not-draw by default; this clears the mark.
        setWillNotDraw(false);
    }

    public void setOnDispatchTouchListener(OnDispatchTouchListener onDispatchTouchListener) {
        helper.setOnDispatchTouchListener(onDispatchTouchListener);
    }

    public void setEnableDelete(boolean enable) {
        helper.setEnableDelete(enable);
    }

    public void enableRemovable(boolean enable) {
        helper.enableRemovable(enable);
    }

    public ViewData getViewData() {
        return helper.getViewData();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        helper.onSizeChanged(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        helper.onLayout(left, top, right, bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press on the delete badge is consumed before the arrows or the drag listener see it.
        if (helper.dispatchDelete(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While removable, every gesture is taken from the arrows and handed to the frame's own
        // touch listener, which drags it.
        return helper.isRemovable() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the badge sits above the arrows.
        helper.drawDelete(canvas);
    }
}
