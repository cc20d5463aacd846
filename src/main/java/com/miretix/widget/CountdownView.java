/*
 * Shows a countdown as a row of one-character TextViews, one for each character of the string that
 * TimeUtil.showTimeMode gives for the remaining seconds. The styling comes from the CountdownView
 * attributes, read once in the constructor. setTime builds the row, and then a CountdownUtil
 * callback rewrites each child's text on every tick. Every third child is a separator, styled
 * differently and never rewritten, so each tick string must keep the length and layout of the
 * string the row was built from.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretix.library.R;
import com.miretix.util.CountdownUtil;
import com.miretix.util.TimeUtil;

public class CountdownView extends LinearLayout {

    private int textWidth;
    private int textHeight;
    private Drawable textBg;
    private int textColor;
    private int textSize;
    private int divideColor;

    private CountdownUtil util;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults apply when an attribute is missing: each cell is 60x60 px with 30 px text,
        // digits are gray on the cvTextBg drawable, and separators are white.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CountdownView);
        textWidth = ta.getDimensionPixelSize(R.styleable.CountdownView_cvTextWidth, 60);
        textHeight = ta.getDimensionPixelSize(R.styleable.CountdownView_cvTextHeight, 60);
        textBg = ta.getDrawable(R.styleable.CountdownView_cvTextBg);
        textColor = ta.getColor(R.styleable.CountdownView_cvTextColor, Color.GRAY);
        textSize = ta.getDimensionPixelSize(R.styleable.CountdownView_cvTextSize, 30);
        divideColor = ta.getColor(R.styleable.CountdownView_cvDivideColor, Color.WHITE);
        ta.recycle();
    }

    public void setTime(long mills) {
        // util stays non-null while a countdown runs, so further calls are ignored until onFinish
        // clears it.
        if (util != null) return;
        createCharViews(TimeUtil.showTimeMode(mills / 1000).toCharArray());
        util = new CountdownUtil() {
            @Override
            public void onFinish() {
                util = null;
            }

            @Override
            public void onTick(long mills) {
                // Children are reused by index, so this string must not be longer than the row
                // that createCharViews built, or getChildAt returns no view.
                char[] chars = TimeUtil.showTimeMode(mills / 1000).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    String c = String.valueOf(chars[i]);
                    int index = i + 1;
                    // every third character is a divider and keeps its text
                    if (index % 3 == 0) continue;
                    ((TextView) CountdownView.this.getChildAt(i)).setText(c);
                }
            }
        };
        util.start(mills);
    }

    /**
     * Positions 3, 6, 9 and so on (counted from 1) become separators with a transparent
     * background, divideColor text and wrap-content width. For example, eight characters give
     * digit cells at 1, 2, 4, 5, 7 and 8 and separators at 3 and 6.
     */
    private void createCharViews(char[] chars) {
        removeAllViews();
        for (int i = 0; i < chars.length; i++) {
            TextView tv = new TextView(getContext());
            tv.setTextColor(textColor);
            tv.setBackground(textBg);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setGravity(Gravity.CENTER);
            tv.setShadowLayer(0, 0, 0, 0);
            tv.setText(String.valueOf(chars[i]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textWidth, textHeight);
            int index = i + 1;
            if (index % 3 == 0) {
                tv.setTextColor(divideColor);
                tv.setBackgroundColor(Color.TRANSPARENT);
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            addView(tv, lp);
        }
    }

}
