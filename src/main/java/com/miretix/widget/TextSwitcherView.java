/*
 * Cycles a list of strings through a text switcher, showing the next one every three seconds with
 * vertical slide animations, and reports the index of the shown string when the view is clicked. A
 * timer thread ticks, and the handler hands each tick to the thread that built the view. There
 * updateTextSwitcher picks the next string by cursor modulo list size and records it in
 * currentIndex, which the click listener reads.
 */
package com.miretix.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.miretix.library.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TextSwitcherView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private ArrayList texts = new ArrayList();

    private Handler handler = new Handler();

    /**
     * Grows by one per shown string; only its value modulo the list size picks the string.
     */
    private int textCursor = 0;

    private OnItemClick itemClickListener;

    private int currentIndex;

    private Timer pTimer;

    public TextSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TextSwitcherView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Replaces the list reference without resetting the cursor, so the next tick shows
     * texts[textCursor % size] of the new list.
     */
    public void getResource(ArrayList<String> texts) {
        this.texts = texts;
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(lp);
        return textView;
    }

    public interface OnItemClick {
        void itemClick(int position);
    }

    public void setOnItemClick(OnItemClick itemClick) {
        this.itemClickListener = itemClick;
    }

    /**
     * With 3 strings, successive calls show index 0, 1, 2, 0 and so on. A null or empty list
     * leaves the text, cursor and currentIndex unchanged.
     */
    public void updateTextSwitcher() {
        if (this.texts != null && this.texts.size() > 0) {
            currentIndex = this.textCursor % this.texts.size();
            this.setText((CharSequence) this.texts.get(currentIndex));
            this.textCursor++;
        }
    }

    private void initialize() {
        this.setFactory(this);
        this.setInAnimation(getContext(), R.anim.vertical_in);
        this.setOutAnimation(getContext(), R.anim.vertical_out);
        startTimer();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before setOnItemClick has been called are ignored.
                if (itemClickListener != null) {
                    itemClickListener.itemClick(currentIndex);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pTimer == null) {
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pTimer != null) {
            pTimer.cancel();
            pTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void startTimer() {
        //设置定时器的时间间隔为3000
        pTimer = new Timer();
        // First tick comes after 1 ms, so the first string appears almost at once. run() executes
        // on the timer thread, hence the post to the handler.
        pTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        updateTextSwitcher();
                    }
                });
            }
        }, 1, 3000);
    }
}
