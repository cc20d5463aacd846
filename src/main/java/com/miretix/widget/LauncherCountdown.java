/*
 * Text view that counts down five seconds once it is inflated, showing the seconds left. It
 * notifies a listener either when the count ends or when the view is tapped to skip. Both paths
 * call stop(), which cancels and drops the timer, so it cannot be started again.
 */
package com.miretix.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class LauncherCountdown extends AppCompatTextView {

    private CountDownTimer timer;
    private OnLauncherListener listener;

    public interface OnLauncherListener {
        void onFinish();

        void onClickSkip();
    }

    public LauncherCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the layout constructor exists, so the timer is always built before inflation
        // finishes and starts it.
        initTimer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Shows the starting value before the first tick arrives.
        setText(String.valueOf(5));
        // stop() may already have cleared the timer, in which case nothing starts.
        if (timer != null) {
            timer.start();
        }
    }

    public void setOnLauncherListener(OnLauncherListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initTimer() {
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 4999 ms left shows 4 and 999 ms shows 0.
                setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                stop();
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the count has finished the timer is already null, so stop() does nothing
                // here, but the skip callback still fires.
                stop();
                if (listener != null) {
                    listener.onClickSkip();
                }
            }
        });
    }
}
