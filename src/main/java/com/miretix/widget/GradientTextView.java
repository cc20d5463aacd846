/*
 * Draws the text through a horizontal three-colour LinearGradient that slides across the view,
 * redrawing every 50 ms to animate it. onSizeChanged builds the gradient and its matrix once, when
 * the first non-zero width arrives, and onDraw shifts the matrix on each frame. Until then onDraw
 * draws plain text and schedules no redraw.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class GradientTextView extends AppCompatTextView {

    private LinearGradient gradient;
    private Matrix gradientMatrix;
    private Paint paint;
    private final int startColor, centerColor, endColor;

    private int viewWidth = 0;
    private int translateX = 0;
    private boolean animating = true;

    /**
     * attrs must not be null, since all three colours are read from it.
     */
    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startColor = readColor(context, attrs, "startColor", 0xFF0080FF);//渐变色第一个颜色
        centerColor = readColor(context, attrs, "centerColor", 0x330080FF);//渐变色中间的颜色
        endColor = readColor(context, attrs, "endColor", 0xFF0080FF);//渐变色端点的颜色
    }

    private static int readColor(Context context, AttributeSet attrs, String name, int defaultColor) {
        int resId = attrs.getAttributeResourceValue("http://com.miretix.widget", name, 0);
        return resId != 0 ? ContextCompat.getColor(context, resId) : defaultColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating && null != gradientMatrix) {
            // Texts shorter than seven characters move by a thirtieth of the width per frame and
            // longer ones by a twentieth; e.g. with viewWidth 300 the step is 10 or 15 pixels.
            if (getText().length() < 7) {
                translateX += viewWidth / 30;
            } else {
                translateX += viewWidth / 20;
            }

            //当文字移动到尽头，再从头开始移动
            if (translateX > viewWidth * 1.5) {
                // After passing 1.5 widths (450 for a width of 300) the offset restarts at minus
                // one width, putting the gradient, which spans -viewWidth to 0, back off to the
                // left.
                translateX = -viewWidth;
            }

            gradientMatrix.setTranslate(translateX, 0);
            gradient.setLocalMatrix(gradientMatrix);

            //每50毫秒重绘一次
            postInvalidateDelayed(50);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //仅第一次调用的时候有效
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();
            if (viewWidth > 0) {
                paint = getPaint();
                // CLAMP extends the end colours past the gradient's span, so text outside the
                // moving band takes the start or end colour.
                gradient = new LinearGradient(-viewWidth, 0, 0, 0, new int[]{startColor, centerColor, endColor}, null, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                gradientMatrix = new Matrix();
            }
        }
    }

}
