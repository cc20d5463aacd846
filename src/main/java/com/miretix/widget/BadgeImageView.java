/*
 * Overlays a small round text badge on the top end corner of an image that fills the frame. The
 * badge starts hidden at 16dp square. It appears when `setNumber` gets a positive count, or when
 * `setRedPoint(true)` is called. `badgeParams` is kept as a field and shared by `setOffset` and
 * `setRedPoint`, so each edits the same layout params and the changes stay in place.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class BadgeImageView extends FrameLayout {
    private TextView badgeView;
    private ImageView imageView;
    private FrameLayout.LayoutParams badgeParams;
    private int number;

    public BadgeImageView(Context context) {
        super(context);
        initViews();
    }

    public BadgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(imageView, imageParams);
        int size = dpToPx(getContext(), 16);
        // With no vertical gravity, `FrameLayout` places the badge at the top, and `END` puts it
        // on the trailing side.
        badgeParams = new FrameLayout.LayoutParams(size, size, Gravity.END);
        badgeView = new TextView(getContext());
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackground(createBackground(Color.parseColor("#E54B55")));
        badgeView.setTextColor(Color.WHITE);
        badgeView.setVisibility(GONE);
        addView(badgeView, badgeParams);
    }

    private GradientDrawable createBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // A 360 px corner radius exceeds half of the badge's side, so the square badge renders as
        // a circle.
        drawable.setCornerRadius(360);
        drawable.setColor(color);
        return drawable;
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 8dp at density 1.3125 is 10.5,
        // which becomes 11.
        return (int) (dp * scale + 0.5f);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public int getNumber() {
        return number;
    }

    /**
     * This takes a color resource id, not a color value, and builds a fresh background each call.
     */
    public void setBadgeBgColor(@ColorRes int colorRes) {
        GradientDrawable drawable = createBackground(ContextCompat.getColor(getContext(), colorRes));
        badgeView.setBackground(drawable);
    }

    public void setBadgeTextColor(@ColorRes int colorRes) {
        badgeView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setImageResource(@DrawableRes int resId) {
        imageView.setImageResource(resId);
    }

    public void setNumber(int number) {
        this.number = number;
        // The text is updated even when the badge is hidden; zero or negative counts hide it.
        badgeView.setText(String.valueOf(number));
        if (number > 0) {
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
    }

    /**
     * Margins are in pixels and `gravity` replaces the default `END`; the right and bottom margins
     * are left unchanged.
     */
    public void setOffset(int gravity, int leftMargin, int topMargin) {
        badgeParams.gravity = gravity;
        badgeParams.leftMargin = leftMargin;
        badgeParams.topMargin = topMargin;
        badgeView.setLayoutParams(badgeParams);
    }

    public void setRedPoint(boolean show) {
        // The 8dp size stays after the call, and `setNumber` never restores 16dp; any text set
        // earlier remains inside the smaller view.
        int size = dpToPx(getContext(), 8);
        badgeParams.width = size;
        badgeParams.height = size;
        badgeView.setLayoutParams(badgeParams);
        if (show) {
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
    }
}
