/*
 * Shows a remaining time as text, refreshed about once a second by an Android CountDownTimer that
 * start() creates. formatTime turns the seconds into a string, and it splits off whole days only
 * when setIsShowDay(true) was called. When the timer ends, the view shows the zero time, stop()
 * clears the timer and the listener is told. Only one timer runs at a time, so start is ignored
 * until stop() releases the current one.
 */
package com.miretix.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CountdownTextView extends AppCompatTextView {

    private CountDownTimer timer;
    private boolean showDay;

    private OnCountdownListener listener;

    public CountdownTextView(Context context) {
        super(context);
    }

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnCountdownListener {
        void onFinish();
    }

    /**
     * Splits sec into days, hours, minutes and seconds. Hours appear only when nonzero, and with
     * showDay off they absorb the days, so 90061 s gives 25:01:01. With showDay on the same value
     * gives 1, the day suffix, then 01:01:01. Minutes and seconds are always two digits, so 59 s
     * gives 00:59.
     */
    public String formatTime(long sec) {
        long day = sec / (24 * 3600);
        long hour = sec % (24 * 3600) / 3600;
        long min = sec % 3600 / 60;
        long second = sec % 60;
        StringBuilder builder = new StringBuilder();
        if (showDay) {
            if (day > 0) {
                builder.append(day);
                builder.append("天");
            }
        } else if (day > 0) {
            hour += (24 * day);
        }
        if (hour > 0) {
            if (hour < 10) builder.append("0");
            builder.append(String.format("%d:", hour));
        }
        if (min < 10) builder.append("0");
        builder.append(String.format("%d:", min));
        if (second < 10) builder.append("0");
        builder.append(second);
        return builder.toString();
    }

    public void setIsShowDay(boolean isShowDay) {
        this.showDay = isShowDay;
    }

    public void setOnCountdownListener(OnCountdownListener l) {
        this.listener = l;
    }

    public void start(long time) {
        startTimer(time);
    }

    private void startTimer(long time) {
        // A running timer is kept, so a second start call does nothing rather than replace it.
        if (timer != null) return;
        timer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is cut down to whole seconds, e.g. 4999 ms shows 00:04.
                setText(formatTime(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                setText(formatTime(0));
                // Nulling the timer here lets a later start() create a new one.
                stop();
                if (listener != null) listener.onFinish();
            }
        };
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
