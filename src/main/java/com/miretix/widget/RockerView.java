/*
 * An on-screen joystick: a round base filling the view and a knob that follows the finger inside
 * it. Each press or move reports the knob's offset from the centre as x and y between -1 and 1
 * (right and down positive, like a gamepad stick's AXIS_X and AXIS_Y); releasing the finger
 * brings the knob back to the centre and reports 0, 0.
 */
package com.miretix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RockerView extends View {

    public interface OnRockerListener {
        void onRocker(RockerView view, float x, float y);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRockerListener onRockerListener;
    private float centerX, centerY;
    private float baseRadius, knobRadius;
    private float knobX, knobY;

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.parseColor("#66000000"));
        knobPaint.setColor(Color.parseColor("#CCFFFFFF"));
    }

    public void setOnRockerListener(OnRockerListener onRockerListener) {
        this.onRockerListener = onRockerListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        baseRadius = Math.min(w, h) / 2f;
        knobRadius = baseRadius / 3f;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX(0) - centerX, event.getY(0) - centerY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveKnob(0, 0);
                return true;
            default:
                return true;
        }
    }

    /**
     * The knob's centre stays within the base less the knob's radius; a finger further out puts
     * the knob on that edge in the finger's direction.
     */
    private void moveKnob(float dx, float dy) {
        float limit = baseRadius - knobRadius;
        if (limit <= 0) return;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > limit) {
            dx = dx * limit / distance;
            dy = dy * limit / distance;
        }
        knobX = centerX + dx;
        knobY = centerY + dy;
        invalidate();
        if (onRockerListener != null) {
            onRockerListener.onRocker(this, dx / limit, dy / limit);
        }
    }
}
