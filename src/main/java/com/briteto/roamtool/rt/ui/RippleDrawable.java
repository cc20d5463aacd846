/*
 * Draws a translucent circle centered in its bounds, with a radius that an endlessly repeating
 * ValueAnimator sweeps from zero to the diagonal of the bounds every second, giving a pulsing
 * ripple. Every bounds change builds a new animator and starts it. start, stop and isRunning act
 * on that animator and do nothing before bounds are first set.
 */
package com.briteto.roamtool.rt.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class RippleDrawable extends Drawable implements Animatable {
    private final String TAG = "RippleDrawable";
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mValueAnimator;
    private int mViewWidth;
    private int mViewHeight;
    private int mRadius;
    private int mFullSpace;
    /**
     * The color is fixed; draw then applies alpha 100, so the circle is about 39% opaque black.
     */
    private int bg_color = Color.BLACK;

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(bg_color);
        mPaint.setAlpha(100);
        // Halves use integer division, so a 301 px width centers at 150.
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // draw uses neither the alpha nor the color filter passed to the setters, so opacity is
        // reported as unknown.
        return PixelFormat.UNKNOWN;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        //View 显示的范围
        mViewWidth = Math.abs(bounds.width());
        mViewHeight = Math.abs(bounds.height());
        //以View的对角线长度作为波纹的最大半径
        mFullSpace = (int) Math.sqrt(mViewWidth * mViewWidth + mViewHeight * mViewHeight);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mValueAnimator = ValueAnimator.ofInt(0, mFullSpace);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (int) animation.getAnimatedValue();
                // Reaching the end value calls start again, on top of the infinite repeat count.
                if(mRadius>=mFullSpace){
                    mValueAnimator.setDuration(1000);
                    RippleDrawable.this.start();
                }
                invalidateSelf();
            }
        });
        mValueAnimator.setDuration(1000);
        start();
    }

    @Override
    public void start() {
        if (mValueAnimator != null) {
            mValueAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mValueAnimator != null) {
            // end() jumps to the final value, so the last frame drawn shows the full radius.
            mValueAnimator.end();
        }
    }

    @Override
    public boolean isRunning() {
        return mValueAnimator != null && mValueAnimator.isRunning();
    }

}
