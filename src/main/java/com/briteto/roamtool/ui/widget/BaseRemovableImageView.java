/*
 * Wraps AppCompatImageView with RemovableViewHelper, forwarding size, layout, touch and draw calls
 * so the helper can track position and size in a ViewData, drag the key and show a delete badge.
 * On top of the image it paints a centred white label, redrawn whenever setLabel changes it.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.briteto.roamtool.ui.widget.interfaces.OnDispatchTouchListener;
import com.briteto.roamtool.ui.widget.interfaces.ViewData;

/**
 * A key of a layout that can be moved, zoomed, faded and deleted while the layout is edited. It
 * draws its label over its background.
 */
public class BaseRemovableImageView extends AppCompatImageView {

    private final RemovableViewHelper helper;
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label;

    public BaseRemovableImageView(Context context) {
        this(context, null);
    }

    public BaseRemovableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RemovableViewHelper(this);
        paintText.setColor(0xFFFFFFFF);
        paintText.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels, so the label follows the user's font-size setting.
        paintText.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabel(String label) {
        this.label = label;
        // Invalidates so the new label, or none for null, is drawn at once.
        invalidate();
    }

    public String getLabel() {
        return label;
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
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press on the delete badge is consumed here, before the drag listener gets it.
        if (helper.dispatchDelete(event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null) {
            Paint.FontMetrics fm = paintText.getFontMetrics();
            // Centres the text vertically: ascent is negative, so with ascent -20 and descent 6 on
            // a 100-px-tall view the baseline is 50 + 7 = 57.
            canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, paintText);
        }
        // The badge is drawn last so it covers the label.
        helper.drawDelete(canvas);
    }
}
