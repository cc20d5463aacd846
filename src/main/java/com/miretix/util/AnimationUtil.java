/*
 * Static helpers that start property animations on a View through ObjectAnimator, build a looping
 * frame animation, and install a staggered layout animation on a RecyclerView. Each property
 * helper picks a property name from the AXIS_X or AXIS_Y flag, starts its animator at once and
 * returns nothing to cancel it. The exception is anim, which returns an AnimationDrawable that has
 * not been started. No state is shared between calls.
 */
package com.miretix.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AnimationUtil {
    /**
     * These flags are compared with ==, not used as bit masks, so AXIS_X | AXIS_Y (3) matches
     * neither: rotation falls back to in-plane rotation, and scale and translation fall back to Y.
     */
    public static final int AXIS_X = 0X01;
    public static final int AXIS_Y = 0X02;

    public static void setRecyclerViewAnim(RecyclerView recyclerView, int animId) {
        Animation animation = AnimationUtils.loadAnimation(recyclerView.getContext(), animId);
        LayoutAnimationController animationController = new LayoutAnimationController(animation);
        animationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // The delay is a fraction of the loaded animation's duration, so with a 300 ms animation
        // each child starts 150 ms after the one before it, in child order.
        animationController.setDelay(0.5f);
        recyclerView.setLayoutAnimation(animationController);
    }

    /**
     * With a single value the animator starts from the view's current alpha; duration is in
     * milliseconds.
     */
    public static void alpha(View view, int duration, float... values) {
        ObjectAnimator.ofFloat(view, "alpha", values).setDuration(duration).start();
    }

    public static void rotation(View view, int axis, int duration, float... value) {
        // Any axis other than AXIS_X or AXIS_Y animates the in-plane rotation property.
        String anim = "rotation";
        if (axis == AXIS_X)
            anim = "rotationX";
        else if (axis == AXIS_Y)
            anim = "rotationY";

        ObjectAnimator.ofFloat(view, anim, value).setDuration(duration).start();
    }

    public static void scale(View view, int axis, int duration, float... value) {
        // Every axis value except AXIS_X, including AXIS_Y, scales along Y.
        String anim = "scaleY";
        if (axis == AXIS_X)
            anim = "scaleX";

        ObjectAnimator.ofFloat(view, anim, value).setDuration(duration).start();
    }

    public static AnimationDrawable anim(Context ctx, int[] drawableIds, int duration) {
        AnimationDrawable ad = new AnimationDrawable();
        // Frames loop until stopped, and the drawable is returned unstarted, so the caller must
        // attach it and call start.
        ad.setOneShot(false);
        for (int id : drawableIds) {
            Drawable drawable = ContextCompat.getDrawable(ctx, id);
            // Ids that resolve to no drawable are skipped, so there can be fewer frames than ids;
            // every frame shows for the same duration.
            if (drawable != null) {
                ad.addFrame(drawable, duration);
            }
        }

        return ad;
    }

    public static void translation(View view, int axis, int duration, float... value) {
        String anim = "translationY";
        if (axis == AXIS_X)
            anim = "translationX";

        ObjectAnimator.ofFloat(view, anim, value).setDuration(duration).start();
    }

    public static void translation(View view, int axis, int duration, Animator.AnimatorListener listener, float... value) {
        String anim = "translationY";
        if (axis == AXIS_X)
            anim = "translationX";

        ObjectAnimator translation = ObjectAnimator.ofFloat(view, anim, value);
        // The listener is attached before start, so it also receives the start callback.
        translation.addListener(listener);
        translation.setDuration(duration).start();
    }

    /**
     * The X animators run for 5000 ms and the Y animators for 3500 ms, so the horizontal and
     * vertical drift fall out of phase and the motion does not settle into a fixed line. Each
     * animator repeats forever in reverse mode and is started on its own; all four are then also
     * played together in a set after startDelay milliseconds.
     */
    public static void floatAnim(View view, int startDelay) {
        List<Animator> elastic = new ArrayList<>();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -15f, 15f, -15f);
        translationX.setDuration(5000);
        translationX.setRepeatCount(ValueAnimator.INFINITE);
        translationX.setRepeatMode(ValueAnimator.REVERSE);
        translationX.start();
        elastic.add(translationX);

        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -30f, 30f, -30f);
        translationY.setDuration(3500);
        translationY.setRepeatCount(ValueAnimator.INFINITE);
        translationY.setRepeatMode(ValueAnimator.REVERSE);
        translationY.start();
        elastic.add(translationY);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, .8f, 1, .8f);
        scaleX.setDuration(5000);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        scaleX.start();
        elastic.add(scaleX);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 0.8f, 1);
        scaleY.setDuration(3500);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        scaleY.start();
        elastic.add(scaleY);

        AnimatorSet elasticSet = new AnimatorSet();
        elasticSet.playTogether(elastic);
        elasticSet.setStartDelay(startDelay);
        elasticSet.start();
    }
}
