/*
 * Draws a circular button in layers: a filled circle, an optional drawable over it, an oval
 * border, and a rounded text label near the bottom edge. All painting happens in onDraw, using the
 * paints and settings built in init. Each setter changes one setting or paint and calls
 * invalidate, so the next draw shows the change.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalLabelButtonView extends View {
    // 画笔
    private Paint circlePaint;
    private GradientDrawable borderDrawable;
    private Paint labelPaint;
    private Paint textPaint;

    // 绘制资源
    private RectF labelRect;
    /**
     * A null or empty text hides the label just as labelVisible = false does.
     */
    private String labelText = "";
    private Drawable backgroundDrawable;

    // 样式配置
    private int labelBackgroundColor = Color.parseColor("#99000000");
    private int labelTextColor = Color.parseColor("#00b6e2");
    /**
     * These sizes are raw pixels and are not scaled by screen density.
     */
    private float labelTextSize = 20f;
    private int labelHeight = 32;
    private int labelDistance = 8;
    private boolean labelVisible = true;

    public HorizontalLabelButtonView(Context context) {
        super(context);
        init();
    }

    public HorizontalLabelButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 圆形按钮
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        // 边框
        borderDrawable = new GradientDrawable();
        borderDrawable.setShape(GradientDrawable.OVAL);
        // The border stroke is 3px until setBorderStyle replaces it.
        borderDrawable.setStroke(3, Color.parseColor("#0082e7"));

        // 标签背景
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelBackgroundColor);
        labelPaint.setStyle(Paint.Style.FILL);

        // 标签文字
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(labelTextColor);
        textPaint.setTextSize(labelTextSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        labelRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // 1. 绘制圆形背景
        float radius = Math.min(cx, cy);
        // The radius is half the shorter side, so the circle always fits inside the view.
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // 2. 绘制衣服背景图
        if (backgroundDrawable != null) {
            // The drawable is stretched to the full view bounds over the circle; the border is
            // drawn after it so it stays visible.
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
        }

        // 3. 绘制边框
        borderDrawable.setBounds(0, 0, getWidth(), getHeight());
        borderDrawable.draw(canvas);
        // 4. 绘制标签（可隐藏）
        if (labelVisible && labelText != null && !labelText.isEmpty()) {
            // 测量文字宽度
            float textWidth = textPaint.measureText(labelText);
            // 标签尺寸：文字宽度 + 两边边距（32*2）
            float labelWidth = textWidth + 64;
            // The label is centred horizontally. For example, view width 200 and text width 60
            // give labelWidth 124 and left 38; wide text makes left negative.
            float left = (getWidth() - labelWidth) / 2f;
            // The label's bottom sits labelDistance above the view's bottom; a height of 200 gives
            // top = 200 - 32 - 8 = 160.
            float top = getHeight() - labelHeight - labelDistance;

            // 设置标签矩形
            labelRect.set(left, top, left + labelWidth, top + labelHeight);
            // 绘制圆角背景
            canvas.drawRoundRect(labelRect, 32, 32, labelPaint);

            // 绘制文字（垂直居中，水平居中）
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.bottom - metrics.top;
            // Subtracting metrics.top (a negative value) puts the font's top at the box top, then
            // half the leftover height centres the text vertically.
            float y = top + (labelHeight - textHeight) / 2f - metrics.top;

            // 绘制文字
            canvas.drawText(labelText, getWidth() / 2f, y, textPaint);
        }
    }

    // ======================== 对外配置方法 ========================
    // 设置标签文字
    public void setLabelText(String text) {
        this.labelText = text;
        invalidate();
    }

    // 设置标签背景颜色
    public void setLabelBackgroundColor(int color) {
        this.labelBackgroundColor = color;
        // The paint is updated too, because onDraw reads colours only from the paints.
        labelPaint.setColor(color);
        invalidate();
    }

    // 设置标签文字颜色
    public void setLabelTextColor(int color) {
        this.labelTextColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    // 设置标签文字大小
    public void setLabelTextSize(float size) {
        this.labelTextSize = size;
        textPaint.setTextSize(size);
        invalidate();
    }

    // 设置标签高度
    public void setLabelHeight(int height) {
        this.labelHeight = height;
        invalidate();
    }

    // 设置标签与底部距离
    public void setLabelDistance(int distance) {
        this.labelDistance = distance;
        invalidate();
    }

    // 是否展示标签
    public void setLabelVisible(boolean visible) {
        this.labelVisible = visible;
        invalidate();
    }

    // 设置背景颜色
    public void setBackground(int color) {
        // Setting a colour drops any drawable, so only the plain circle shows.
        circlePaint.setColor(color);
        backgroundDrawable = null;
        invalidate();
    }

    // 设置衣服背景图
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // The drawable is not passed to super, so only this class's onDraw paints it, over the
        // circle instead of as the View background.
        this.backgroundDrawable = drawable;
        invalidate();
    }

    // 设置边框
    public void setBorderStyle(int strokeWidth, int color) {
        borderDrawable.setStroke(strokeWidth, color);
        invalidate();
    }

}
