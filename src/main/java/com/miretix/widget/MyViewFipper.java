/*
 * A ViewFlipper that hooks both of its animations to report start and end to an optional listener
 * and tracks whether an in-animation is running. Listeners are attached in the constructors and
 * again whenever an animation is loaded by resource id, since that puts a new Animation object in
 * place. isFipping lets callers check the flag, for example to skip starting another flip while
 * one is running.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class MyViewFipper extends ViewFlipper {
    /**
     * True from the start of the in-animation until its end; the out-animation does not affect it.
     */
    private boolean flipping = false;
    private OnMyViewFipperListener listener;

    public MyViewFipper(Context context) {
        super(context);
        updateAnimationListeners();
    }

    /**
     * Reads the flag set only by the in-animation callbacks.
     */
    public boolean isFipping() {
        return flipping;
    }

    @Override
    public void setInAnimation(Context context, int resourceID) {
        super.setInAnimation(context, resourceID);
        updateAnimationListeners();
    }

    public void setOnMyViewFipperListener(
            OnMyViewFipperListener myViewFlipperListener) {
        // The field is read at callback time, so a listener set after the animations are loaded
        // still receives events.
        this.listener = myViewFlipperListener;
    }

    @Override
    public void setOutAnimation(Context context, int resourceID) {
        super.setOutAnimation(context, resourceID);
        updateAnimationListeners();
    }

    /**
     * setAnimationListener keeps a single listener, so this replaces any listener already set on
     * these Animation objects.
     */
    private void updateAnimationListeners() {
        if (getInAnimation() != null)
            getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null)
                        listener.onInAnimationEnd(animation);
                    // The flag is cleared after the listener runs, so inside onInAnimationEnd
                    // isFipping still returns true.
                    flipping = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null)
                        listener.onInAnimationStart(animation);
                    // The flag is set after the listener runs, so inside onInAnimationStart
                    // isFipping still returns false.
                    flipping = true;
                }
            });
        if (getOutAnimation() != null)
            getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null)
                        listener.onOutAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null)
                        listener.onOutAnimationStart(animation);
                }
            });
    }

    public interface OnMyViewFipperListener {
        void onInAnimationEnd(Animation animation);

        void onInAnimationStart(Animation animation);

        void onOutAnimationEnd(Animation animation);

        void onOutAnimationStart(Animation animation);
    }

    public MyViewFipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateAnimationListeners();
    }
}
