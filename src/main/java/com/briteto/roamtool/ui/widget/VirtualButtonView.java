/*
 * Builds a four-button face pad (A, B, X, Y) as round 50dp Button children laid out in a diamond:
 * Y at top centre, X and B below it on either side, and A below them, between X and B. init runs
 * from both constructors, so the buttons exist as soon as the view is built. Callers reach a
 * button through the public ids with setOnTouch. Each button gets its own state-list background,
 * whose outline colour changes while pressed, and pressed-aware text colour.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.miretix.util.ShapeUtil;

public class VirtualButtonView extends ConstraintLayout {

    /**
     * The ids are generated once, when the class loads, and are shared by every instance.
     * findViewById on an instance searches only its own children, so two pads on one screen can
     * use the same ids without clashing.
     */
    public static final int ID_BTN_A = View.generateViewId();
    public static final int ID_BTN_B = View.generateViewId();
    public static final int ID_BTN_X = View.generateViewId();
    public static final int ID_BTN_Y = View.generateViewId();

    public VirtualButtonView(Context context) {
        super(context);
        init();
    }

    public VirtualButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // ids and values are parallel arrays: index i pairs an id with its label, so both must
        // keep the same order and length.
        int[] ids = new int[]{ID_BTN_A, ID_BTN_B, ID_BTN_X, ID_BTN_Y};
        String[] values = new String[]{"A", "B", "X", "Y"};
        int size = dip2px(50);
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            String value = values[i];
            Button button = new Button(getContext());
            button.setId(id);
            button.setText(value);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            ColorStateList color = ShapeUtil.createColorPress(ShapeUtil.STATE_PRESSED, "#db5335", "#ffffff");
            button.setTextColor(color);
            // A new drawable is built for every button, so no two buttons share one drawable's
            // pressed state.
            Drawable back = getBackgroundPressed();
            button.setBackground(back);
            LayoutParams params = new LayoutParams(size, size);
            // Y is pinned to the parent's left, right and top, which centres it horizontally. X
            // and B hang below Y on its start and end sides. A sits below B and is held between
            // X's end and B's start.
            if (id == ID_BTN_Y) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
            } else if (id == ID_BTN_X) {
                params.topToBottom = ID_BTN_Y;
                params.endToStart = ID_BTN_Y;
            } else if (id == ID_BTN_B) {
                params.startToEnd = ID_BTN_Y;
                params.topToBottom = ID_BTN_Y;
            } else if (id == ID_BTN_A) {
                params.startToEnd = ID_BTN_X;
                params.topToBottom = ID_BTN_B;
                params.endToStart = ID_BTN_B;
            }
            addView(button, params);
        }
    }

    /**
     * Attaches a touch listener to the child with the given id and returns that child. viewId is
     * expected to be one of the ID_BTN_ constants.
     */
    public View setOnTouch(int viewId, View.OnTouchListener listener) {
        View view = findViewById(viewId);
        view.setOnTouchListener(listener);
        return view;
    }

    /**
     * Both states are radial-gradient ovals with the same fill and differ only in outline colour.
     * The pressed entry is added first because a StateListDrawable uses the first entry that
     * matches. The empty state array matches every state, so if it came first the pressed look
     * would never show.
     */
    private StateListDrawable getBackgroundPressed() {
        GradientDrawable radialDrawable = new GradientDrawable();
        radialDrawable.setShape(GradientDrawable.OVAL);
        radialDrawable.setGradientCenter(0.5f, 0.5f);
        radialDrawable.setColors(new int[]{
                Color.parseColor("#66000000"),
                Color.parseColor("#55000000"),
                Color.parseColor("#44000000")
        });
        radialDrawable.setGradientRadius(1.0f);
        radialDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        radialDrawable.setCornerRadius(dip2px(360));
        radialDrawable.setStroke(dip2px(1), Color.parseColor("#99db5335"));
        radialDrawable.setStroke(dip2px(2), Color.parseColor("#77db5335"));

        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setShape(GradientDrawable.OVAL);
        defaultDrawable.setGradientCenter(0.5f, 0.5f);
        defaultDrawable.setColors(new int[]{
                Color.parseColor("#66000000"),
                Color.parseColor("#55000000"),
                Color.parseColor("#44000000")
        });
        defaultDrawable.setGradientRadius(1.0f);
        defaultDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        defaultDrawable.setCornerRadius(dip2px(360));
        defaultDrawable.setStroke(dip2px(1), Color.parseColor("#66dddddd"));
        defaultDrawable.setStroke(dip2px(2), Color.parseColor("#44dddddd"));

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, radialDrawable);
        background.addState(new int[]{}, defaultDrawable);
        return background;
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest pixel: at density 2.75, 50dp gives
     * 137.5 + 0.5 = 138.
     */
    private int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
