/*
 * Turns the children inflated into it into a grid: onFinishInflate takes them out and re-adds
 * them, columnCount per row, inside horizontal LinearLayouts with equal weights, filling the last
 * row with invisible, disabled placeholders. Each real child gets its index as a string tag and a
 * shared click handler that swaps backgrounds, reports the previous and current index to the
 * listener and remembers the selected view. In radio mode, clicking the selected item does
 * nothing; otherwise it is reported again with equal indices.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miretix.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个布局在一个LinearLayout下,布局属性可以采用包装
 */

public class GridChoiceLayout extends LinearLayout {

    /**
     * Read once in the constructor; the divider settings apply both to the outer column and to
     * every row.
     */
    private final int columnCount;
    private final int showDivider;
    private final Drawable divider;
    private final int dividerPadding;
    private final Drawable defaultBackground;
    private final Drawable selectedBackground;
    /**
     * Index marked as selected when the grid is built; the default -1 selects nothing.
     */
    private final int checkedPos;
    private final boolean isRadioButton;
    private Context context;
    /**
     * Original children in inflation order; indices here match the tags and the positions reported
     * to the listener.
     */
    private List childViews;
    private View selectedView;
    private OnItemClickListener itemClickListener;

    public GridChoiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.GridChoiceLayout);
        columnCount = style.getInt(R.styleable.GridChoiceLayout_columnCount, 4);
        showDivider = style.getInt(R.styleable.GridChoiceLayout_showDivider, SHOW_DIVIDER_NONE);
        divider = style.getDrawable(R.styleable.GridChoiceLayout_divider);
        dividerPadding = style.getDimensionPixelSize(R.styleable.GridChoiceLayout_dividerPadding, 0);
        defaultBackground = style.getDrawable(R.styleable.GridChoiceLayout_defBackground);
        selectedBackground = style.getDrawable(R.styleable.GridChoiceLayout_selBackground);
        checkedPos = style.getInt(R.styleable.GridChoiceLayout_checkedPos, -1);
        isRadioButton = style.getBoolean(R.styleable.GridChoiceLayout_isRadioBtn, false);
        style.recycle();

        setDividerDrawable(divider);
        setDividerPadding(dividerPadding);
        setShowDividers(showDivider);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Looks the selected view up in the stored list rather than reading its tag, giving -1 when
     * nothing is selected.
     */
    public int getCheckedPos() {
        return selectedView == null ? -1 : childViews.indexOf(selectedView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        resetChildView();
    }

    public void resetChildView() {
        childViews = new ArrayList<>();
        ItemClickHandler clickHandler = new ItemClickHandler();
        for (int i = 0; i < getChildCount(); i++) {
            childViews.add(getChildAt(i));
        }
        // Children are detached first so each can be added to a row parent.
        removeAllViews();

        int cv = childViews.size();
        // E.g. 10 children in 4 columns: 10 % 4 is 2, so (10 + 4) / 4 gives 3 rows; 8 children
        // give 2 rows, and no children give 0.
        int row = cv % columnCount == 0 ? cv / columnCount : (cv + columnCount) / columnCount;//防止行数不能整除时缺行
        for (int i = 0; i < row; i++) {
            LinearLayout itemParent = new LinearLayout(context);
            itemParent.setOrientation(LinearLayout.HORIZONTAL);
            itemParent.setDividerDrawable(divider);
            itemParent.setDividerPadding(dividerPadding);
            itemParent.setShowDividers(showDivider);
            addView(itemParent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < columnCount; j++) {
                int currPos = i * columnCount + j;
                View v;
                if (currPos < cv) {
                    v = (View) childViews.get(currPos);
                    v.setBackground(defaultBackground);
                    // The string tag carries the position into ItemClickHandler, which parses it
                    // back with Integer.valueOf; it replaces any tag the child had.
                    v.setTag(String.valueOf(currPos));
                    if (currPos == checkedPos) {
                        selectedView = v;
                        if (selectedBackground != null) {
                            v.setBackground(selectedBackground);
                        }
                    }
                    v.setOnClickListener(clickHandler);
                } else {
                    // Placeholders fill the empty cells so every row has columnCount equal cells
                    // and the columns stay aligned.
                    v = new ImageView(context);
                    v.setEnabled(false);
                    v.setVisibility(INVISIBLE);
                }
                // Zero width with weight 1 splits each row's width equally among its cells.
                itemParent.addView(v, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Simulates a click, so the listener fires and the backgrounds change just as for a user
     * click; position indexes the original children.
     */
    public void setChecked(int position) {
        ((View) childViews.get(position)).performClick();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int prePos, int curPos);
    }

    private class ItemClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A repeat click on the selected item is ignored only in radio mode; otherwise it is
            // reported with prePos equal to curPos.
            if (isRadioButton && selectedView == v) {
                return;
            }
            if (null != selectedView) {
                selectedView.setBackground(defaultBackground);
            }

            if (selectedBackground != null) {
                v.setBackground(selectedBackground);
            }

            if (null != itemClickListener) {
                // prePos is read before selectedView is replaced below, so the listener gets both
                // the old and the new position.
                int prePos = selectedView == null ? -1 : Integer.valueOf((String) (selectedView.getTag()));
                int curPos = Integer.valueOf((String) (v.getTag()));
                itemClickListener.onItemClick(v, prePos, curPos);
            }
            selectedView = v;
        }
    }

}
