/*
 * Shows a centered, wrap-content text label with a 16dp badge at its top end corner. The badge
 * stays hidden until `setNumber` gets a positive count. Unlike the image variant, no background or
 * text color is applied to the badge at creation, so it stays unstyled until `setBadgeBgColor` and
 * `setBadgeTextColor` are called. Its layout params are local, so the badge's position is fixed
 * after `initViews`.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

public class BadgeTextView extends FrameLayout {
    private TextView badgeView;
    private TextView textView;
    private int number;

    public BadgeTextView(Context context) {
        super(context);
        initViews();
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        textView = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(textView, textParams);
        int size = dpToPx(getContext(), 16);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(size, size, Gravity.END);
        badgeView = new TextView(getContext());
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setVisibility(GONE);
        addView(badgeView, badgeParams);
    }

    private GradientDrawable createBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // A 360 px corner radius exceeds half of the 16dp badge side, so the background renders as
        // a circle.
        drawable.setCornerRadius(360);
        drawable.setColor(color);
        return drawable;
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 16dp at density 1.33 is 21.28,
        // which becomes 21.
        return (int) (dp * scale + 0.5f);
    }

    public int getNumber() {
        return number;
    }

    public void setBadgeBgColor(@ColorRes int colorRes) {
        GradientDrawable drawable = createBackground(ContextCompat.getColor(getContext(), colorRes));
        badgeView.setBackground(drawable);
    }

    public void setBadgeTextColor(@ColorRes int colorRes) {
        badgeView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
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

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * The argument is a color resource id, resolved through `ContextCompat`.
     */
    public void setTextColor(@ColorRes int color) {
        textView.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setTextSize(int size) {
        // The size is interpreted in scaled pixels (sp), matching the badge's 10sp text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
