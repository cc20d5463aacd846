/*
 * A ring menu that inflates a fixed layout and treats the children of its flyRingMenu FrameLayout
 * as items, with the last child as the main button. Any item click toggles all the other items
 * between fanned out and collapsed, animating translation, scale, rotation and alpha while the
 * main button rotates, and then reports the clicked index. The idle flag ignores clicks until an
 * animation ends. The fluent setters choose duration, direction, arc width and main rotation for
 * animations started afterwards.
 */
package com.miretix.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.miretix.library.R;

import java.util.ArrayList;

public class RingMenu extends FrameLayout {
    /**
     * Instance constants; in showItem and hideItem, any direction value other than SIGN_MINUS
     * yields positive offsets.
     */
    public final int SIGN_PLUS = 1;
    public final int SIGN_MINUS = 2;
    /**
     * Captured from the main button in init, used as the start point when showing and the end
     * point when hiding.
     */
    private float startX;
    private float startY;
    // mainTagView 在最後一個，其餘是要飛出去的物件
    private ArrayList menuItems;
    private boolean flatAngle;
    private OnRingMenuClickListener clickListener;
    private OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(View v) {
            // idle is cleared here and set again only in an animation end callback.
            if (!idle) return; // avoid view cross when click twice
            idle = false;

            // Since expanded starts true, the first click runs showItem; the flag is flipped after
            // the animations start.
            if (expanded) {
                for (int i = 0; i < menuItems.size() - 1; i++) {
                    showItem((View) menuItems.get(i), i, 5, 200);
                }
            } else {
                for (int i = 0; i < menuItems.size() - 1; i++) {
                    hideItem((View) menuItems.get(i), i, 5, 200);
                }
            }

            expanded = !expanded;

            if (clickListener != null) {
                // The reported index is the position in menuItems, so the main button reports size
                // - 1.
                for (int i = 0; i < menuItems.size(); i++) {
                    if (v == menuItems.get(i)) {
                        clickListener.onClick(v, i);
                    }
                }
            }
        }
    };
    private boolean expanded = true;
    private long animationDuration = 500;
    private int directionX = SIGN_MINUS, directionY = SIGN_MINUS;
    private float mainMenuRotation = 180;
    private boolean idle = true;

    public RingMenu(Context context) {
        super(context);
        init(context);
    }

    public RingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final RingMenu setAnimatorTime(long time) {
        animationDuration = time;
        return this;
    }

    public final RingMenu setDirection(int x, int y) {
        directionX = x;
        directionY = y;
        return this;
    }

    public final RingMenu setIsFlatAngle(boolean isFlatAngle) {
        flatAngle = isFlatAngle;
        return this;
    }

    public final RingMenu setMainMenuRotation(float degree) {
        this.mainMenuRotation = degree;
        return this;
    }

    public void setOnRingMenuClickListener(OnRingMenuClickListener listener) {
        clickListener = listener;
    }

    /**
     * The inflated layout must contain at least one child, otherwise reading the main button at
     * size - 1 throws. Every item except the main button starts GONE, and all share one click listener.
     */
    private final void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ring_menu, this, true);
        menuItems = new ArrayList();

        FrameLayout menuLayout = findViewById(R.id.flyRingMenu);
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            menuItems.add(menuLayout.getChildAt(i));
            if (i < menuLayout.getChildCount() - 1) {
                menuLayout.getChildAt(i).setVisibility(GONE);
            }
            menuLayout.getChildAt(i).setOnClickListener(itemClickListener);
        }

        startX = ((View) menuItems.get(menuItems.size() - 1)).getX();
        startY = ((View) menuItems.get(menuItems.size() - 1)).getY();
    }

    private void showItem(final View view, final int i, final int quantity, final int radius) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        // Sets the arc divisor. With quantity 5, a flat angle gives 4 and otherwise 8, so item i
        // sits at π·i/4 or π·i/8.
        int total_angle = flatAngle ? (quantity - 1) : 2 * (quantity - 1);

        double rad_angle = (Math.PI * i) / total_angle;

        // For example, i = 2 with divisor 8 is π/4, giving (int)(200·0.707) = 141 for both
        // offsets, or -141 and -141 with both directions SIGN_MINUS.
        int tmpMoveX = (int) (radius * Math.cos(rad_angle));
        int tmpMoveY = (int) (radius * Math.sin(rad_angle));

        int moveX = (directionX == SIGN_MINUS) ? -tmpMoveX : tmpMoveX;
        int moveY = (directionY == SIGN_MINUS) ? -tmpMoveY : tmpMoveY;

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", startX, moveX),
                ObjectAnimator.ofFloat(view, "translationY", startY, moveY),
                ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(view, "rotation", 0.0f, 720.0f),
                ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f)
        );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each item's set resets idle, so the first one to finish re-enables clicks.
                idle = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.setDuration(animationDuration).start();
        // The main button rotates at the same time and over the same duration as the items.
        ObjectAnimator.ofFloat(menuItems.get(menuItems.size() - 1), "rotation", 0.0f, mainMenuRotation).setDuration(animationDuration).start();
    }

    private void hideItem(final View view, final int i, final int quantity, final int radius) {
        // Made visible first so the collapse animation is seen, then set GONE when it ends.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        int total_angle = flatAngle ? (quantity - 1) : 2 * (quantity - 1);

        double rad_angle = (Math.PI * i) / total_angle;

        int tmpMoveX = (int) (radius * Math.cos(rad_angle));
        int tmpMoveY = (int) (radius * Math.sin(rad_angle));

        int moveX = (directionX == SIGN_MINUS) ? -tmpMoveX : tmpMoveX;
        int moveY = (directionY == SIGN_MINUS) ? -tmpMoveY : tmpMoveY;

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", moveX, startX),
                ObjectAnimator.ofFloat(view, "translationY", moveY, startY),
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(view, "rotation", 720.0f, 0.0f),
                ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f)
        );

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE hides the collapsed item from layout and stops it from taking touches until
                // it is shown again.
                view.setVisibility(View.GONE);
                idle = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.setDuration(animationDuration).start();
        // Reverses the main button's rotation back to 0 over the same duration.
        ObjectAnimator.ofFloat(menuItems.get(menuItems.size() - 1), "rotation", mainMenuRotation, 0.0f).setDuration(animationDuration).start();
    }


    public interface OnRingMenuClickListener {
        void onClick(View v, int i);
    }

}
