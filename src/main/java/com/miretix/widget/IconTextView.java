/*
 * Builds a horizontal, centred row with an optional icon in front of a text label. The icon stays
 * hidden until an image is set. A layout listener on the text keeps the icon square and as tall as
 * the text, so the icon follows the text size. A colour change tints both the text and the icon.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 左边是ImageView,右边是TextView
 */
public class IconTextView extends LinearLayout {
    private TextView text;
    private ImageView icon;

    public IconTextView(Context context) {
        // Delegates so the child views are built only in the two-argument constructor.
        this(context, null);
    }

    /**
     * 获取textView的文本内容
     */
    public CharSequence getTvText() {
        return text.getText();
    }

    /**
     * 设置图文间距
     */
    public void setIconPadding(int padding) {
        // The icon comes first in the row, so left padding on the text acts as the gap between
        // icon and text.
        text.setPadding(padding, 0, 0, 0);
    }

    /**
     * 设置图标
     */
    public void setIvIcon(int resId) {
        // The icon starts as GONE, so it has to be shown before it takes space.
        icon.setVisibility(VISIBLE);
        icon.setImageResource(resId);
    }

    /**
     * 设置文字
     */
    public void setTvText(CharSequence text) {
        this.text.setText(text);
    }

    /**
     * 设置文字颜色
     */
    public void setTvTextColor(int color) {
        text.setTextColor(color);
        // The same colour is applied as a tint, so the icon is drawn in the text colour.
        icon.setColorFilter(color);
    }

    /**
     * 设置文字大小
     */
    public void setTvTextSize(int size) {
        // The size is read as sp, so it follows the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Added before the text, so in a horizontal row it sits on the left.
        icon = new ImageView(getContext());
        icon.setAdjustViewBounds(true);
        icon.setVisibility(View.GONE);
        addView(icon);

        text = new TextView(getContext());
        addView(text);

        // Runs after each layout of the text, so a change in text size also resizes the icon on
        // the next pass.
        text.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Not null, because addView gave the icon layout params. Width is set from the
                // height to keep the icon square.
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.height = text.getHeight();
                params.width = text.getHeight();
                icon.setLayoutParams(params);
            }
        });
    }
}
