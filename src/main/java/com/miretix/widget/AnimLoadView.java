/*
 * Draws a looping loader animation as a chain of phases held in `phase`. A caller runs `start()`
 * to spin a ring of colored dots around the view's center, then `stop()` to pull the dots inward.
 * When the dots reach the center, a white ring opens outward until the view is uncovered, hides
 * itself and notifies the listener. Each phase's animator writes into the shared fields `angle`,
 * `bigRadius` and `expandRadius` and calls `invalidate()`. `onDraw` hands the canvas to the
 * current phase, which paints with `drawRing` and `drawDots`.
 */
package com.miretix.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class AnimLoadView extends View {
    /**
     * `fillPaint` is recolored for every dot in `drawDots`, and `strokePaint` is the white stroke
     * used for the opening ring.
     */
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * `center` and `maxRadius` are set only in `onSizeChanged`, so they stay at zero until the
     * view is first laid out.
     */
    private PointF center;
    private float maxRadius;
    /**
     * 大圆的半径
     */
    private float bigRadius = 90;
    /**
     * 小圆点的半径
     */
    private float subRadius = 20;
    /**
     * 弧度
     */
    private float angle;
    /**
     * 扩展的半径
     */
    private float expandRadius;

    /**
     * One dot is drawn per entry, evenly spaced around the circle; a `colors` layout attribute
     * replaces the whole array.
     */
    private int[] colors = new int[]{
            0xff_ff_00_ff, 0xff_00_ff_ff, 0xff_ff_ff_00,
            0xff_00_00_ff, 0xff_cc_cc_cc, 0xff_00_ff_00
    };
    /**
     * The current phase, where null means idle; `start()` acts only while it is null, and
     * `ExpandPhase` resets it to null at the end.
     */
    private AnimPhase phase;
    private OnAnimatorListener listener;

    public AnimLoadView(Context context) {
        this(context, null);
    }

    public AnimLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The value is read as a raw attribute string from the widget's namespace, as a
            // comma-separated list; entries are used as split, without trimming.
            String colorString = attrs.getAttributeValue("http://com.miretix.widget", "colors");
            if (!TextUtils.isEmpty(colorString)) {
                String[] values = colorString.split(",");
                colors = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    String value = values[i];
                    // A value without a leading "#" gets one, so "ffffff" is parsed as "#ffffff".
                    if (!value.startsWith("#")) {
                        value = String.format("#%s", value);
                    }
                    // `Color.parseColor` throws `IllegalArgumentException` for an unrecognized
                    // string, so one bad entry makes construction fail.
                    colors[i] = Color.parseColor(value);
                }
            }
            // Both radii are read as whole pixel values; the big radius goes to
            // `initialBigRadius`, which `start()` copies into `bigRadius`.
            subRadius = attrs.getAttributeIntValue("http://com.miretix.widget", "subCircleRadius", 20);
            initialBigRadius = attrs.getAttributeIntValue("http://com.miretix.widget", "bigCircleRadius", 90);
        }
        initPaints();
    }

    private void initPaints() {
        center = new PointF();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        // Copying `fillPaint` carries its anti-alias setting over to the stroke paint.
        strokePaint = new Paint(fillPaint);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (phase != null) {
            phase.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center.x = w * 1.0f / 2;
        center.y = h * 1.0f / 2;
        // Half the diagonal reaches every corner from the center: a 600×800 view gives
        // sqrt(1,000,000)/2 = 500.
        maxRadius = (float) (Math.sqrt(w * w + h * h) / 2);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (phase instanceof SpinPhase && !((SpinPhase) phase).stopped) {
            ((SpinPhase) phase).spinAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (phase instanceof SpinPhase) {
            ((SpinPhase) phase).spinAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private class ExpandPhase extends AnimPhase {
        public ExpandPhase() {
            // `maxRadius` is read once, when the phase is built, so the ring grows toward the size
            // known at that moment.
            ValueAnimator animator = ValueAnimator.ofFloat(0, maxRadius);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    expandRadius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (listener != null) {
                        listener.onAnimationEnd(animator);
                    }
                    phase = null;
                    setVisibility(GONE);
                }
            });
            animator.start();
        }

        @Override
        void draw(Canvas canvas) {
            drawRing(canvas);
        }
    }

    private class SpinPhase extends AnimPhase {
        ValueAnimator spinAnimator;
        boolean stopped;

        public SpinPhase() {
            // A linear sweep from 0 to 2π in 1200 ms, repeated forever, turns the dots at a
            // constant speed; since 2π and 0 are the same angle, each repeat starts without a
            // jump.
            spinAnimator = ValueAnimator.ofFloat(0, (float) (2 * Math.PI));
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.setDuration(1200);
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    angle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.start();
        }

        public void cancel() {
            stopped = true;
            spinAnimator.cancel();
        }

        @Override
        void draw(Canvas canvas) {
            drawRing(canvas);
            drawDots(canvas);
        }
    }

    private class ShrinkPhase extends AnimPhase {
        public ShrinkPhase() {
            // The shrink starts from the current `bigRadius`, which the spin leaves unchanged, so
            // it starts from `initialBigRadius`.
            ValueAnimator animator = ValueAnimator.ofFloat(bigRadius, 0);
            // The overshoot drives the fraction past 1, so `bigRadius` briefly turns negative and
            // the dots cross to the opposite side of the center before settling at zero.
            animator.setInterpolator(new OvershootInterpolator(10));
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bigRadius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // This hand-off is the only way into the expand phase.
                    phase = new ExpandPhase();
                }
            });
            animator.start();
        }

        @Override
        void draw(Canvas canvas) {
            drawRing(canvas);
            drawDots(canvas);
        }
    }

    public interface OnAnimatorListener {
        void onAnimationEnd(Animator animator);
    }

    private abstract static class AnimPhase {
        abstract void draw(Canvas canvas);
    }

    private void drawDots(Canvas canvas) {
        // With the six default colors, the step is 2π/6 (60°), and the whole set is turned by the
        // shared spin `angle`.
        float rotateAngle = (float) (2.0 * Math.PI / colors.length);
        for (int i = 0; i < colors.length; i++) {
            float angle = (float) (i * rotateAngle + this.angle);
            // `bigRadius` is the orbit radius of the dots, so shrinking it pulls every dot toward
            // `center`.
            float cx = (float) (bigRadius * Math.cos(angle)) + center.x;
            float cy = (float) (bigRadius * Math.sin(angle)) + center.y;

            fillPaint.setColor(colors[i]);
            canvas.drawCircle(cx, cy, subRadius, fillPaint);
        }
    }

    private void drawRing(Canvas canvas) {
        if (expandRadius > 0) {
            // The stroke fills the band from `expandRadius` out to `maxRadius`: with `maxRadius`
            // 500 and `expandRadius` 100, the width is 400 and the circle radius is 300, covering
            // 100 to 500, so the transparent hole widens as the animation runs.
            float strokeWidth = maxRadius - expandRadius;
            strokePaint.setStrokeWidth(strokeWidth);

            float radius = expandRadius + strokeWidth / 2;
            canvas.drawCircle(center.x, center.y, radius, strokePaint);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    public void setOnAnimatorListener(OnAnimatorListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (phase == null) {
            setVisibility(VISIBLE);
            angle = 0;
            // The shrink phase has driven `bigRadius` to zero, so it is restored before the next
            // spin.
            bigRadius = initialBigRadius;
            expandRadius = 0;
            phase = new SpinPhase();
        }
    }

    private int initialBigRadius = 90;

    public void stop() {
        // `stop()` acts only during the spin; calls made while idle, shrinking or expanding are
        // ignored.
        if (phase == null || !(phase instanceof SpinPhase) || ((SpinPhase) phase).stopped) {
            return;
        }
        ((SpinPhase) phase).cancel();
        if (getVisibility() == VISIBLE) {
            // The shrink phase is built on a later pass of the message loop, so `phase` stays the
            // cancelled `SpinPhase` until then.
            post(new Runnable() {
                @Override
                public void run() {
                    phase = new ShrinkPhase();
                }
            });
        } else {
            phase = null;
        }
    }
}
