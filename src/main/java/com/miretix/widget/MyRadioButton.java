/*
 * A RadioButton that hides the standard radio circle and shows one of two drawables, chosen by the
 * checked state, as a compound drawable of a fixed size on the side set in XML. Size, drawables
 * and side come from styled attributes in the constructor. refreshCompoundDrawable reapplies the
 * right drawable after every setChecked call and every accessibility event.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.miretix.library.R;

/**
 * 可设置图标大小和方向的 RadioButton
 */
public class MyRadioButton extends AppCompatRadioButton {

    /**
     * Values of the direction attribute, matched against direction in refreshCompoundDrawable.
     */
    private final int dirLeft = 0;
    private final int dirTop = 1;
    private final int dirRight = 2;
    private final int dirBottom = 3;
    /**
     * Icon width in px; defaults to 14 dp.
     */
    private final int width; // 图标宽度
    private final int height;    // 图标高度
    private final Drawable checkedDrawable; // 选中图标
    private final Drawable uncheckedDrawable; // 未选中图标
    private final int direction; //方向，可以四个方向

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRadioButton);
        width = a.getDimensionPixelSize(R.styleable.MyRadioButton_mrbWidth, dpToPx(getContext(), 14));
        height = a.getDimensionPixelSize(R.styleable.MyRadioButton_mrbHeight, dpToPx(getContext(), 14));
        checkedDrawable = a.getDrawable(R.styleable.MyRadioButton_checkDrawable);
        uncheckedDrawable = a.getDrawable(R.styleable.MyRadioButton_uncheckDrawable);
        direction = a.getInt(R.styleable.MyRadioButton_direction, dirLeft);// 默认为left方向
        a.recycle();

        // An empty ColorDrawable takes the place of the radio circle so only the text and icon
        // show.
        setButtonDrawable(new ColorDrawable());
        setGravity(Gravity.CENTER);
        setCompoundDrawables(null, null, null, null);
        refreshCompoundDrawable();
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so bounds are set before each call. If
     * the drawable for the current state is null, or the direction is not 0 to 3, the previously
     * set drawables stay in place.
     */
    private void refreshCompoundDrawable() {
        Drawable drawable = isChecked() ? checkedDrawable : uncheckedDrawable;
        if (drawable == null)
            return;
        if (direction == dirLeft) {
            drawable.setBounds(0, 0, width, height);
            setCompoundDrawables(drawable, null, null, null);
        }
        if (direction == dirTop) {
            drawable.setBounds(0, 0, width, height);
            setCompoundDrawables(null, drawable, null, null);
        }
        if (direction == dirRight) {
            drawable.setBounds(0, 0, width, height);
            setCompoundDrawables(null, null, drawable, null);
        }
        if (direction == dirBottom) {
            drawable.setBounds(0, 0, width, height);
            setCompoundDrawables(null, null, null, drawable);
        }
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        super.sendAccessibilityEventUnchecked(event);
        refreshCompoundDrawable();
    }

    /**
     * The superclass constructor can call this before the drawable fields are assigned; both are
     * null then, so the refresh returns without doing anything.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        refreshCompoundDrawable();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
