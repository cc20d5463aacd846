/*
 * Builds its keys once, in the constructor, from ROWS: each entry becomes a TextView in a
 * horizontal row, with a pressed-state background and a KeyTouchListener carrying its key code.
 * Letter keys are also kept in letterKeys so updateBtnIcon can relabel them, and the key whose
 * code is KEYCODE_SHIFT_LEFT flips that case on press and release before the event reaches
 * OnVirtualKeyboardListener. Nothing is sent while no listener is set.
 */
package com.briteto.roamtool.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An on-screen keyboard. Each key hands its touches to the listener with its Android key code;
 * while a shift key is held the letters show in upper case.
 */
public class VirtualKeyboardView extends LinearLayout {

    /**
     * Rows of keys as "label:keyCode"; a letter's label is its lower-case form.
     */
    private static final String[][] ROWS = {
            {"Esc:111", "1:8", "2:9", "3:10", "4:11", "5:12", "6:13", "7:14", "8:15", "9:16", "0:7", "Del:67"},
            {"Tab:61", "q:45", "w:51", "e:33", "r:46", "t:48", "y:53", "u:49", "i:37", "o:43", "p:44"},
            {"Shift:59", "a:29", "s:47", "d:32", "f:34", "g:35", "h:36", "j:38", "k:39", "l:40", "Enter:66"},
            {"Ctrl:113", "z:54", "x:52", "c:31", "v:50", "b:30", "n:42", "m:41", ",:55", ".:56", "↑:19"},
            {"Alt:57", "Space:62", "←:21", "↓:20", "→:22"}
    };

    private final List<TextView> letterKeys = new ArrayList<>();
    private OnVirtualKeyboardListener onVirtualKeyboardListener;

    public VirtualKeyboardView(Context context) {
        this(context, null);
    }

    public VirtualKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Keys are 40 dp tall with 2 dp margins on every side.
        int keyHeight = dip2px(40);
        int margin = dip2px(2);
        for (String[] row : ROWS) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (String key : row) {
                // Splits at the last colon, so only the text after it is the code: ",:55" gives
                // label "," and code 55.
                int split = key.lastIndexOf(':');
                String label = key.substring(0, split);
                // parseInt throws NumberFormatException on a malformed entry, stopping
                // construction.
                int keyCode = Integer.parseInt(key.substring(split + 1));
                TextView tvKey = new TextView(context);
                tvKey.setText(label);
                tvKey.setTextColor(Color.WHITE);
                tvKey.setGravity(Gravity.CENTER);
                tvKey.setClickable(true);
                tvKey.setBackground(keyBackground());
                tvKey.setOnTouchListener(new KeyTouchListener(keyCode));
                // Only codes from KEYCODE_A to KEYCODE_Z count as letters for the case switch.
                if (KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_Z) {
                    letterKeys.add(tvKey);
                }
                // Width comes from weights: Space gets 4 and every other key 1, so in the last row
                // of five Space takes half the width.
                LayoutParams lp = new LayoutParams(0, keyHeight, keyCode == KeyEvent.KEYCODE_SPACE ? 4 : 1);
                lp.setMargins(margin, margin, margin, margin);
                rowLayout.addView(tvKey, lp);
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnVirtualKeyboardListener(OnVirtualKeyboardListener onVirtualKeyboardListener) {
        this.onVirtualKeyboardListener = onVirtualKeyboardListener;
    }

    /**
     * 0 shows the letters in lower case, 1 in upper case.
     */
    public void updateBtnIcon(int state) {
        for (TextView tvKey : letterKeys) {
            String label = tvKey.getText().toString();
            // Any state other than 1 lower-cases, and the text is read back from each key, so
            // repeated calls give the same result.
            tvKey.setText(state == 1 ? label.toUpperCase() : label.toLowerCase());
        }
    }

    private class KeyTouchListener implements OnTouchListener {
        private final int keyCode;

        KeyTouchListener(int keyCode) {
            this.keyCode = keyCode;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                // Shift changes case only on DOWN and on UP or CANCEL; moves leave it as is, and
                // the event still goes to the listener below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) updateBtnIcon(1);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) updateBtnIcon(0);
            }
            if (onVirtualKeyboardListener != null) {
                // The listener's return value decides whether the key consumes the touch; with
                // none set the touch is not consumed and the TextView's own handling runs.
                return onVirtualKeyboardListener.onKey(v, keyCode, event);
            }
            return false;
        }
    }

    private StateListDrawable keyBackground() {
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(dip2px(4));
        pressed.setColor(Color.parseColor("#FFDB5335"));
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(dip2px(4));
        normal.setColor(Color.parseColor("#66FFFFFF"));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches any state, so it must come after the pressed entry or the
        // pressed look would never show.
        background.addState(new int[]{}, normal);
        return background;
    }

    private int dip2px(float dpValue) {
        // Rounds to the nearest pixel: 40 dp at density 2.75 is 110 + 0.5, giving 110.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnVirtualKeyboardListener {
        boolean onKey(View v, int keyCode, MotionEvent event);
    }
}
