/*
 * A ViewPager whose height follows the measured height of the child at childIndex. onMeasure
 * measures that child with unlimited height and stores the result. resetHeight selects a new index
 * and writes the stored height into the layout params.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class NestViewpager extends ViewPager {
    //当前页索引
    private int childIndex;
    /**
     * Height from the most recent onMeasure; reused when the child at childIndex does not exist,
     * and 0 before any child has been measured.
     */
    private int measuredHeight = 0;

    //按当前页的内容高度测量
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > childIndex) {
            View child = getChildAt(childIndex);
            // UNSPECIFIED lets the child report its full content height.
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthMeasureSpec, childHeightSpec);
            measuredHeight = child.getMeasuredHeight();
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Sets the stored height, which was measured for the previous index, into the layout params.
     * The new child's height is used only on the next measure pass. The cast requires a
     * LinearLayout parent.
     */
    public void resetHeight(int newIndex) {
        this.childIndex = newIndex;
        if (getChildCount() > newIndex) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, measuredHeight);
            } else {
                layoutParams.height = measuredHeight;
            }
            setLayoutParams(layoutParams);
        }
    }

    public NestViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestViewpager(Context context) {
        super(context);
    }
}
