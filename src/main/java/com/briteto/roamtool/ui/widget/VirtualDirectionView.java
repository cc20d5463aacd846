/*
 * Builds a d-pad from eight clickable 40dp ImageView children. The four arrows sit centred on the
 * parent's edges, and four image-less diagonal touch areas fill the corners. init runs from both
 * constructors and fills ids, which clearTouch later walks. Callers can attach a listener to one
 * child at a time through setOnTouch. They can instead hand one shared listener to
 * setOnKeyboardTouch, which tags each child with its direction name so the listener can tell the
 * children apart. clearTouch detaches whichever listeners were set.
 */
package com.briteto.roamtool.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.miretix.myinterface.OnMultiTouchEvent;
import com.briteto.roamtool.R;

public class VirtualDirectionView extends BaseRemovableDirectionView {

    /**
     * The ids are generated once per class load and shared by all instances. Lookups go through
     * this view's own findViewById, so several d-pads can coexist.
     */
    public static final int ID_IV_DPAD_UP = View.generateViewId();
    public static final int ID_IV_DPAD_LEFT = View.generateViewId();
    public static final int ID_IV_DPAD_RIGHT = View.generateViewId();
    public static final int ID_IV_DPAD_DOWN = View.generateViewId();

    public static final int ID_IV_DPAD_UP_LEFT = View.generateViewId();
    public static final int ID_IV_DPAD_UP_RIGHT = View.generateViewId();
    public static final int ID_IV_DPAD_DOWN_LEFT = View.generateViewId();
    public static final int ID_IV_DPAD_DOWN_RIGHT = View.generateViewId();

    /**
     * Holds the eight child ids in creation order. Its first four entries line up with the four
     * drawables built in init.
     */
    private int[] ids;

    public VirtualDirectionView(Context context) {
        super(context);
        init();
    }

    public VirtualDirectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ids = new int[]{ID_IV_DPAD_UP, ID_IV_DPAD_LEFT, ID_IV_DPAD_RIGHT, ID_IV_DPAD_DOWN, ID_IV_DPAD_UP_LEFT,
                ID_IV_DPAD_UP_RIGHT, ID_IV_DPAD_DOWN_LEFT, ID_IV_DPAD_DOWN_RIGHT};
        // diagonal directions have no image, only a touch area
        Drawable[] drawables = new Drawable[]{
                getDrawable(R.drawable.bg_gamepad_direction_up_sel, R.drawable.bg_gamepad_direction_up),
                getDrawable(R.drawable.bg_gamepad_direction_left_sel, R.drawable.bg_gamepad_direction_left),
                getDrawable(R.drawable.bg_gamepad_direction_right_sel, R.drawable.bg_gamepad_direction_right),
                getDrawable(R.drawable.bg_gamepad_direction_down_sel, R.drawable.bg_gamepad_direction_down),
                null, null, null, null
        };
        // Each square is 40dp with 10dp padding on every side, which leaves a 20dp area for the
        // arrow image.
        int size = dip2px(getContext(), 40);
        int padding = dip2px(getContext(), 10);
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size, size);
            ImageView imageView = new ImageView(getContext());
            imageView.setId(id);
            // Being clickable lets the view enter the pressed state during a touch. That state
            // switches its state-list drawable to the _sel image.
            imageView.setClickable(true);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setAdjustViewBounds(true);
            Drawable drawable = drawables[i];
            // The diagonal entries are null, so those views show nothing but still receive
            // touches.
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
            // Up and down are pinned to both horizontal edges, so they centre across the width.
            // Left and right are pinned top and bottom, so they centre vertically. Each diagonal
            // is pinned to two adjacent edges, which puts it in a corner.
            if (id == ID_IV_DPAD_UP) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_LEFT) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_RIGHT) {
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_DOWN) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_UP_LEFT) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_UP_RIGHT) {
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_DOWN_LEFT) {
                params.leftToLeft = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
            } else if (id == ID_IV_DPAD_DOWN_RIGHT) {
                params.rightToRight = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
            }
            addView(imageView, params);
        }
    }

    /**
     * Attaches a listener to the single child with the given id and returns that child. The id is
     * expected to be one of the ID_IV_DPAD_ constants.
     */
    public View setOnTouch(int id, View.OnTouchListener listener) {
        View view = findViewById(id);
        view.setOnTouchListener(listener);
        return view;
    }

    /**
     * Gives every child the same listener and stores the child's direction name in its tag, which
     * the listener reads to know which area was touched. Diagonals carry two names joined by a
     * comma in a fixed stored order: up-left is "left,up" and up-right is "up,right". The loop
     * walks all children rather than ids, so a child whose id matches none of the eight gets an
     * empty string as its tag.
     */
    public void setOnKeyboardTouch(OnMultiTouchEvent listener) {
        for (int i = 0; i < getChildCount(); i++) {
            int id = getChildAt(i).getId();
            String value = "";
            if (id == ID_IV_DPAD_UP) {
                value = "up";
            } else if (id == ID_IV_DPAD_LEFT) {
                value = "left";
            } else if (id == ID_IV_DPAD_RIGHT) {
                value = "right";
            } else if (id == ID_IV_DPAD_DOWN) {
                value = "down";
            } else if (id == ID_IV_DPAD_UP_LEFT) {
                value = "left,up";
            } else if (id == ID_IV_DPAD_UP_RIGHT) {
                value = "up,right";
            } else if (id == ID_IV_DPAD_DOWN_LEFT) {
                value = "left,down";
            } else if (id == ID_IV_DPAD_DOWN_RIGHT) {
                value = "right,down";
            }
            getChildAt(i).setTag(value);
            getChildAt(i).setOnTouchListener(listener);
        }
    }

    public interface OnKeyboardTouch {
        void direction(String direction);
    }

    /**
     * Removes the touch listener from each of the eight children, whether it was set by setOnTouch
     * or by setOnKeyboardTouch. Tags set by setOnKeyboardTouch stay in place.
     */
    public void clearTouch() {
        for (int id : ids) {
            View view = findViewById(id);
            view.setOnTouchListener(null);
        }
    }

    /**
     * Pairs a pressed image with a default one. The pressed entry goes first because the empty
     * state array matches any state and would otherwise always win.
     */
    private StateListDrawable getDrawable(int pressed, int defaultId) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(getContext(), pressed));
        background.addState(new int[]{}, ContextCompat.getDrawable(getContext(), defaultId));
        return background;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 40dp at density 3 gives 120 + 0.5,
     * which truncates to 120.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5F);
    }

}
