/*
 * Draws two concentric arcs, an outer one and a smaller inner one, and spins them in opposite
 * directions by redrawing with a changing angle. A CountDownTimer lasting onceTime ms ticks every
 * 10 ms. Each tick turns the elapsed fraction into 0 to 360 degrees, adds it to startAngle, stores
 * the result in currentAngle and invalidates. onFinish restarts the same timer, so the spin
 * repeats. onMeasure forces a square size, and onDraw uses width and height from it to place the
 * arcs.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.miretix.library.R;

public class CustomLoadingView extends View {

    /**
     * Milliseconds for one full turn; it is also the timer length, so a smaller value spins
     * faster.
     */
    private int onceTime = 1500;

    /**
     * Preferred size before measuring; onMeasure replaces both with the final square side.
     */
    private int width = 200;
    private int height = 300;

    private int outsideColor;
    private int insideColor;
    private float outsideStrokeWidth = 10;
    private float insideStrokeWidth = 10;
    private float outsideAngle = 330;
    private float insideAngle = 60;
    private float startAngle = 105;
    /**
     * Start angle of the outer arc in degrees; the inner arc is drawn from 360 minus this value.
     */
    private float currentAngle = 105;

    private Paint outsidePaint;
    private Paint insidePaint;

    private CountDownTimer timer;

    private boolean resumeOnAttach;

    public CustomLoadingView(Context context) {
        this(context, null);
        initPaints();
    }

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomLoadingView);
        onceTime = ta.getInteger(R.styleable.CustomLoadingView_round_once_time, 1500);
        outsideColor = ta.getColor(R.styleable.CustomLoadingView_round_outside_color, Color.CYAN);
        insideColor = ta.getColor(R.styleable.CustomLoadingView_round_inside_color, Color.MAGENTA);
        outsideAngle = ta.getFloat(R.styleable.CustomLoadingView_round_outside_angle, 300);
        insideAngle = ta.getFloat(R.styleable.CustomLoadingView_round_inside_angle, 60);
        startAngle = ta.getFloat(R.styleable.CustomLoadingView_round_start_angle, 105);
        ta.recycle();
        initPaints();
    }

    private void initPaints() {
        outsidePaint = new Paint();
        outsidePaint.setAntiAlias(true);
        outsidePaint.setStyle(Paint.Style.STROKE);
        outsidePaint.setStrokeWidth(outsideStrokeWidth);
        outsidePaint.setStrokeJoin(Paint.Join.ROUND);
        outsidePaint.setStrokeCap(Paint.Cap.ROUND);
        outsidePaint.setColor(outsideColor);

        insidePaint = new Paint();
        insidePaint.setAntiAlias(true);
        insidePaint.setStyle(Paint.Style.STROKE);
        insidePaint.setStrokeWidth(insideStrokeWidth);
        insidePaint.setStrokeJoin(Paint.Join.ROUND);
        insidePaint.setStrokeCap(Paint.Cap.ROUND);
        insidePaint.setColor(insideColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The outer arc sits 10 px inside the edges and sweeps outsideAngle clockwise from
        // currentAngle.
        canvas.drawArc(new RectF(10, 10, width - 10, height - 10), currentAngle, outsideAngle, false, outsidePaint);
        // The inner bounds are inset by another stroke width plus 20 px. Starting at 360 -
        // currentAngle with a negative sweep makes this arc turn the other way as currentAngle
        // grows. For example, currentAngle 195 starts it at 165, and it spans back to 105.
        canvas.drawArc(new RectF(10 + outsideStrokeWidth + 20, 10 + outsideStrokeWidth + 20, width - 10 - outsideStrokeWidth - 20, height - 10 - outsideStrokeWidth - 20), 360 - currentAngle, -insideAngle, false, insidePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = measureSize(widthMeasureSpec, width);
        height = measureSize(heightMeasureSpec, height);

        // The smaller side wins so the arcs stay circular, e.g. 400x300 becomes 300x300.
        if (height > width) {
            height = width;
        } else {
            width = height;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * With no constraint the preferred size is kept, AT_MOST caps it at the spec size, and EXACTLY
     * uses the spec size.
     */
    private int measureSize(int measureSpec, int origin) {
        int var = origin;
        int specSize = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                var = Math.min(origin, specSize);
                break;
            case MeasureSpec.EXACTLY:
                var = specSize;
                break;
            default:
                var = 0;
                break;
        }
        return var;
    }

    public void start() {
        startRotation();
    }

    public void stop() {
        resumeOnAttach = false;
        if (timer != null) {
            timer.onFinish();
            timer.cancel();
            timer = null;
        }
    }

    private void startRotation() {
        if (timer != null) {
            CountDownTimer old = timer;
            timer = null;
            old.cancel();
            old.onFinish();
        }

        timer = new CountDownTimer(onceTime, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed fraction as degrees: with onceTime 1500, 750 ms left gives 180, so
                // currentAngle becomes startAngle + 180.
                float angle = 360 - ((float) millisUntilFinished / onceTime * 360);
                currentAngle = startAngle;
                currentAngle = startAngle + angle;
                invalidate();
            }

            @Override
            public void onFinish() {
                // Rerunning the same timer makes the rotation loop.
                if (timer != null) timer.start();
            }
        };
        timer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        boolean running = timer != null;
        stop();
        resumeOnAttach = running;
        super.onDetachedFromWindow();
    }

}
