/*
 * A vertical A-to-Z index strip (headed by "#") that maps the touch Y position to a letter slot,
 * reports letter changes to a listener and redraws with the touched letter highlighted.
 * dispatchTouchEvent updates selectedIndex and drawBackground, then calls invalidate, and onDraw
 * reads both fields to paint. The background mode from XML decides when the tinted background
 * shows: only while touched, never, or always. Without a listener, touches are ignored entirely.
 */
package com.miretix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miretix.library.R;

public class LetterIndexView extends View {
    /**
     * Background fill drawn only while drawBackground is true; defaults to a translucent black
     * when the attribute is absent.
     */
    private final int bgColor;   // 背景色
    private final int bgShowModel;  // 背景显示类型
    /**
     * Values of the bgShowModel attribute: 0 shows the background during a touch, 1 never shows
     * it, 2 always shows it.
     */
    private final int modeTouch = 0;
    private final int modeHidden = 1;
    private final int modeAlways = 2;
    /**
     * Starts from the mode and is then switched on ACTION_DOWN and off ACTION_UP, depending on the
     * mode.
     */
    private boolean drawBackground;
    private final int defLetterColor; // 默认字母颜色
    private final int selLetterColor; // 选中字母颜色
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] letters = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Index into letters of the highlighted slot; -1 means nothing is highlighted.
     */
    private int selectedIndex = -1;
    private onTouchLetterChangeListener listener;

    public LetterIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LetterIndexView);
        bgColor = array.getColor(R.styleable.LetterIndexView_bgColor, Color.parseColor("#55000000"));
        // With no attribute the mode is 1, so by default the background never appears.
        bgShowModel = array.getInt(R.styleable.LetterIndexView_bgShowModel, 1);
        defLetterColor = array.getColor(R.styleable.LetterIndexView_defLetterColor, Color.GRAY);
        selLetterColor = array.getColor(R.styleable.LetterIndexView_selLetterColor, Color.parseColor("#FF7125"));
        array.recycle();
        // Any value other than 0, 1 or 2 leaves drawBackground false.
        if (bgShowModel == modeTouch || bgShowModel == modeHidden) {
            drawBackground = false;
        } else if (bgShowModel == modeAlways) {
            drawBackground = true;
        }
        setClickable(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false without calling super drops the gesture, so no later MOVE or UP events
        // reach this view.
        if (listener == null)
            return false;
        int height = getHeight();
        // 触摸到的Y坐标
        float y = event.getY();
        // Slot is the fraction of height times the letter count: with height 540 and y 100, 100 /
        // 540 * 27 = 5, giving "E". The cast truncates toward zero, so a Y slightly above the top
        // still yields 0.
        int index = (int) (y / height * letters.length);

        // 保存之前的选中索引
        final int oldSelected = selectedIndex;
        // 保存当前的监听器
        final onTouchLetterChangeListener listener2 = listener;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Fires only when the finger enters a different in-range slot, so moving within
                // one slot does not repeat the callback.
                if (index != oldSelected && index >= 0 && index < letters.length) {
                    if (listener2 != null) {
                        selectedIndex = index;
                        listener2.onTouchLetterChange(event, letters[index]);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // In hidden mode the background stays off even while touching.
                if (bgShowModel != modeHidden)
                    drawBackground = true;
                if (index != oldSelected && index >= 0 && index < letters.length) {
                    if (listener2 != null) {
                        selectedIndex = index;
                        listener2.onTouchLetterChange(event, letters[index]);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (bgShowModel != modeAlways)
                    drawBackground = false;
                selectedIndex = -1;
                // listener2 is non-null here because a null listener already returned; an empty
                // string tells the listener the touch ended.
                listener2.onTouchLetterChange(event, "");
                invalidate();
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Slot height with 5 px kept at the bottom: height 545 gives (545 - 5) / 27 = 20 px per
        // letter.
        int singleHeight = (height - 5) / letters.length;
        if (drawBackground)
            canvas.drawColor(bgColor);

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(defLetterColor);
            // 设置字体为默认的加粗字体
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // 设置抗锯齿
            paint.setAntiAlias(true);
            // 设置字体大小
            paint.setTextSize(36);
            // 如果当前项为选中项
            if (i == selectedIndex) {
                paint.setColor(selLetterColor);
                // 加粗显示
                paint.setFakeBoldText(true);
            }
            // x为列表中字母X坐标 = View总宽度一半 - 字符宽度一半
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // Baseline sits at the bottom of each slot: slot 0 with 20 px slots draws at y = 20.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Reset clears fake bold and the selected color, so only the highlighted letter keeps
            // them; every setting is reapplied at the top of the loop.
            paint.reset();
        }
    }

    /**
     * 字母更改事件监听器接口
     */
    public interface onTouchLetterChangeListener {
        void onTouchLetterChange(MotionEvent event, String s);
    }

    /**
     * 设置字母更改事件监听器
     *
     * @param letterChangeListener 监听器
     */
    public void setOnTouchLetterChangeListener(onTouchLetterChangeListener letterChangeListener) {
        this.listener = letterChangeListener;
    }
}
