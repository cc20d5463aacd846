/*
 * A button that takes three comma-separated labels from its initial text and draws them itself.
 * The first sits left of centre above the middle, the second below it, and the third right of
 * centre. The text is cleared in the constructor, so the button's own text drawing shows nothing.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.miretix.util.BaseUtil;

public class KeyboardCombineButton extends AppCompatButton {

    //大写,小写,符号
    private String combine = getText().toString();

    public KeyboardCombineButton(Context context) {
        this(context, null);
    }

    public KeyboardCombineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run after super() and before this line, so combine already holds the
        // XML text before it is cleared.
        setText("");
    }

    @Override
    protected void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        if (!BaseUtil.isEmpty(combine) && combine.contains(",")) {
            String[] split = combine.split(",");
            // Any count other than three draws no labels.
            if (split.length != 3) {
                return;
            }
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            //使中间的 小写 符号 尽量靠近,符号靠近0的坐标
            float distance = Math.abs(fontMetrics.top) - Math.abs(fontMetrics.ascent);

            Rect rect1 = new Rect();
            getPaint().getTextBounds(split[0], 0, split[0].length(), rect1);
            canvas.drawText(split[0], getWidth() / 2F - rect1.width(), getHeight() / 2F - 5, getPaint());


            Rect rect2 = new Rect();
            getPaint().getTextBounds(split[1], 0, split[1].length(), rect2);
            canvas.drawText(split[1], getWidth() / 2F - rect1.width(), getHeight() / 2F + rect1.height() - distance + 5, getPaint());


            Rect rect3 = new Rect();
            getPaint().getTextBounds(split[2], 0, split[2].length(), rect3);
            canvas.drawText(split[2], getWidth() / 2F + 10, getHeight() / 2F + rect3.height() / 2F, getPaint());

        }

    }
}
