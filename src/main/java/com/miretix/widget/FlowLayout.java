/*
 * Arranges children left to right and wraps them into a new row when a child would pass the
 * available width, ignoring LinearLayout's own orientation. onMeasure measures the children, then
 * layoutChildrenInRows computes each child's frame and stores it as a Rect in the child's tag, and
 * onLayout only reads those tags back. onLayout therefore relies on a measure pass having run
 * first, and any tag the app sets on a child is replaced.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class FlowLayout extends LinearLayout {

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //1.经过该方法，计算了所有子元素的宽和高
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        // The right padding is taken off here, so a row wraps when a child's outer right edge
        // would pass widthSize minus paddingRight.
        Map map = layoutChildrenInRows(widthSize - getPaddingRight());

        // EXACTLY keeps the given size and AT_MOST uses the content size from the map; any other
        // mode leaves 0. The height switch below also uses the content height for UNSPECIFIED.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                width = (int) map.get("allChildWidth");
                break;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                height = (int) map.get("allChildHeight");
                break;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * 开始排列所有的子元素
     *
     * @param maxWidth FlowLayout的可用宽度
     */
    private Map layoutChildrenInRows(int maxWidth) {
        // cLeft runs as the right edge of the last placed child and cTop as the top of the current
        // row; e.g. with no padding or margins, maxWidth 300 and widths 100, 120 and 100, the
        // first two get left 0 and 100, and the third would end at 320, so it starts a new row at
        // left 0.
        int cLeft = getPaddingLeft();//cLeft表示当前child的left
        int cTop = getPaddingTop();//cTop表示所有child的top

        boolean singleRow = true;
        int maxChildHeight = 0;//maxChildHeight表示每一行的最大高度
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            // LinearLayout gives its children its own LayoutParams type, which extends
            // MarginLayoutParams, so the cast holds for children it adds.
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int childNeedUsedWidth = margin.leftMargin + margin.rightMargin + childWidth;
            int childNeedUsedHeight = margin.topMargin + margin.bottomMargin + childHeight;

            //针对每一行而言是否会超出可用宽度
            if (cLeft + childNeedUsedWidth > maxWidth) {
                cLeft = getPaddingLeft();
                // The row top moves down by maxChildHeight, and the new row's height then starts
                // from this child.
                cTop = cTop + maxChildHeight;
                maxChildHeight = childNeedUsedHeight;

                singleRow = false;
            }
            maxChildHeight = Math.max(maxChildHeight, childNeedUsedHeight);

            cLeft = cLeft + childNeedUsedWidth;
            // The frame is the child's margin box inset by its margins, in this layout's
            // coordinates.
            Rect frame = new Rect(cLeft - childNeedUsedWidth + margin.leftMargin, cTop + margin.topMargin, cLeft - margin.rightMargin, cTop + childNeedUsedHeight - margin.bottomMargin);
            view.setTag(frame);//这里保存了每一个child位置信息，供layout时候使用
        }

        // onMeasure reads these keys back; both values are boxed Integers, hence the int casts
        // there.
        Map map = new HashMap<>();
        if (singleRow) {
            //当前View仅仅是一行，那么最大的宽度就是所有的child的宽度的总和
            map.put("allChildWidth", cLeft + getPaddingRight());
        } else {
            //多行，那么最大的宽度是当前View可用的宽度
            map.put("allChildWidth", maxWidth + getPaddingRight());
        }
        //FlowLatyout的总高等于起始位置的top值加上每一行的高在加上padding值
        map.put("allChildHeight", cTop + maxChildHeight + getPaddingBottom());
        return map;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            // Frames come from the tags set in layoutChildrenInRows and are already relative to
            // this layout, so l, t, r and b are not used.
            Rect rect = (Rect) getChildAt(i).getTag();
            view.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

}
