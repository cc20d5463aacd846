/*
 * A sliding menu bar made of an arrow button and a row of text items built from the
 * comma-separated drawerData attribute. After the first layout the whole view is shifted by
 * offset, sideways when isLeftToRight and upward otherwise, so only the arrow shows. Tapping the
 * arrow or calling switched animates the bar in or out and turns the arrow. Item taps recolor
 * selectable items, may close the menu and pass the position to the OnMenuClickListener.
 * ignoreNextClick and programmaticClick are one-shot flags that change how the next arrow tap or
 * item click is handled.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.miretix.library.R;
import com.miretix.util.AnimationUtil;
import com.miretix.util.BaseUtil;

import java.util.Arrays;

public class DrawerMenuView2 extends LinearLayout {

    private int navigationBg;
    private String drawerData;
    /**
     * Comma-separated item indexes, e.g. "0,2"; only those items take the selected color when
     * tapped, and while it is empty performMenuClick does nothing.
     */
    private String enableChoicePosition;
    private int textSize;
    private int textSelColor;
    private int textColor;
    private int arrowSideLen;
    private int arrowColor;
    protected ImageView arrowView;
    private LinearLayout itemsLayout;
    private OnMenuClickListener menuClickListener;
    private boolean open;
    private boolean ignoreNextClick;
    private boolean programmaticClick;
    /**
     * True puts the arrow before a horizontal item row and hides the bar sideways; false stacks
     * the item row above the arrow and hides the bar upward.
     */
    private boolean isLeftToRight = true;
    private boolean closeOnChoice = true;
    /**
     * How far in px the view is shifted when closed; it is computed after layout, and
     * animateToggle uses it as the far end of each slide.
     */
    private int offset = 0;

    public interface OnMenuClickListener {
        void OnMenuClick(View view, int position);
    }

    public DrawerMenuView2(Context context, AttributeSet set) {
        super(context, set);
        if (set != null) {
            drawerData = set.getAttributeValue("http://com.miretix.widget", "drawerData");
            // Attributes are read from the raw AttributeSet by name, so colors and backgrounds are
            // resource ids resolved later, textSize is used as sp, and arrowSideLen defaults to
            // MATCH_PARENT.
            arrowSideLen = set.getAttributeIntValue("http://com.miretix.widget", "arrowSideLen", ViewGroup.LayoutParams.MATCH_PARENT);
            arrowColor = set.getAttributeResourceValue("http://com.miretix.widget", "arrowColor", R.color.white);
            textColor = set.getAttributeResourceValue("http://com.miretix.widget", "textColor", R.color.white);
            textSelColor = set.getAttributeResourceValue("http://com.miretix.widget", "textSelColor", R.color.light_blue);
            enableChoicePosition = set.getAttributeValue("http://com.miretix.widget", "enableChoicePosition");
            textSize = set.getAttributeIntValue("http://com.miretix.widget", "textSize", 16);
            isLeftToRight = set.getAttributeBooleanValue("http://com.miretix.widget", "isLeftToRight", true);
            // The default background depends on isLeftToRight, which is why that attribute is read
            // first.
            navigationBg = set.getAttributeResourceValue("http://com.miretix.widget", "navigationBg", isLeftToRight ? R.drawable.bg_left_r360_tran99_black : R.drawable.bg_bottom_radius10_tran99);
            closeOnChoice = set.getAttributeBooleanValue("http://com.miretix.widget", "isChoiceClose", true);
        }
        initViews();
    }

    public void performMenuClick(int position) {
        // Nothing happens when there are no selectable positions or the index is past the last
        // item. The flag tells ItemClickListener not to close the menu for this click.
        if (BaseUtil.isEmpty(enableChoicePosition) || position >= itemsLayout.getChildCount()) return;
        programmaticClick = true;
        itemsLayout.getChildAt(position).performClick();
    }

    public void setOnMenuClickListener(OnMenuClickListener l) {
        this.menuClickListener = l;
    }

    /**
     * Sets the state and animates directly; the flag makes the next arrow tap be swallowed once.
     */
    public void switched(boolean open) {
        ignoreNextClick = true;
        this.open = open;
        animateToggle(open);
    }

    /**
     * Only the item at position gets textSelColor and the rest get textColor; children that are
     * not IconTextViews are skipped.
     */
    public void activated(int position) {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            if (!(itemsLayout.getChildAt(i) instanceof IconTextView)) continue;
            if (i == position) {
                ((IconTextView) itemsLayout.getChildAt(i)).setTvTextColor(ContextCompat.getColor(getContext(), textSelColor));
            } else {
                ((IconTextView) itemsLayout.getChildAt(i)).setTvTextColor(ContextCompat.getColor(getContext(), textColor));
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener removes itself after one pass, so offset is worked out once per size change
        // from the arrow's laid-out size.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isLeftToRight) {
                    // Leaves only the arrow in view: e.g. width 600, arrow 80, start padding 20
                    // and no divider give an offset of 500 px to the right. A beginning divider
                    // adds its full width to the amount subtracted, and a middle divider adds
                    // half.
                    int dividerWidth = getDividerDrawable() == null ? 0 : getDividerDrawable().getIntrinsicWidth();
                    int extraWidth = 0;
                    if ((getShowDividers() & SHOW_DIVIDER_BEGINNING) != 0) {
                        extraWidth = dividerWidth;
                    }
                    if ((getShowDividers() & SHOW_DIVIDER_MIDDLE) != 0) {
                        extraWidth = extraWidth + dividerWidth/2;
                    }
                    offset = w - arrowView.getWidth() - getPaddingStart() - extraWidth;
                    setTranslationX(open ? 0 : offset);
                } else {
                    // The vertical mode shifts up by the height minus the arrow and the bottom
                    // padding, so only the arrow at the bottom stays visible.
                    offset = h - arrowView.getHeight() - getPaddingBottom();
                    setTranslationY(open ? 0 : -offset);
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initViews() {
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Only a middle-divider setting is copied to the item row.
        if (getShowDividers() == SHOW_DIVIDER_MIDDLE) {
            itemsLayout.setShowDividers(getShowDividers());
            itemsLayout.setDividerDrawable(getDividerDrawable());
        }
        setGravity(Gravity.CENTER);

        // In vertical mode the background goes on the item row and this view's own dividers are
        // cleared. The row is added before the arrow so it sits above it.
        if (!isLeftToRight) {
            itemsLayout.setBackgroundResource(navigationBg);
            setShowDividers(0);
            setDividerDrawable(null);
            setOrientation(LinearLayout.VERTICAL);
            addView(itemsLayout);
        } else {
            setBackgroundResource(navigationBg);
        }

        arrowView = new ImageView(getContext());
        arrowView.setAdjustViewBounds(true);
        LayoutParams arrowLp;
        if (isLeftToRight) {
            arrowView.setImageResource(R.drawable.icon_double_arrow);
            arrowView.setPadding(0, 10, 0, 10);
            arrowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, arrowSideLen);
        } else {
            arrowView.setPadding(10, 10, 10, 10);
            arrowView.setImageResource(R.drawable.icon_arrow_down);
            arrowLp = new LayoutParams(arrowSideLen, LayoutParams.WRAP_CONTENT);
        }
        arrowView.setColorFilter(ContextCompat.getColor(getContext(), arrowColor));
        addView(arrowView, arrowLp);
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallows one tap after switched() and then allows normal toggling again.
                if (ignoreNextClick) {
                    ignoreNextClick = false;
                    return;
                }
                open = !open;
                animateToggle(open);
            }
        });

        if (isLeftToRight) {
            addView(itemsLayout);
        }

        if (BaseUtil.isEmpty(drawerData)) {
            return;
        }

        // Each comma-separated entry becomes one item whose listener remembers its index, so
        // "A,B,C" gives positions 0 to 2.
        String[] items = drawerData.split(",");
        for (int i = 0; i < items.length; i++) {
            String s = items[i];
            IconTextView tvItem = new IconTextView(getContext());
            tvItem.setTvText(s);
            tvItem.setTvTextColor(ContextCompat.getColor(getContext(), textColor));
            tvItem.setTvTextSize(textSize);
            int p = i;
            tvItem.setOnClickListener(new ItemClickListener(p));
            itemsLayout.addView(tvItem);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener (int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Recoloring happens only when position is listed in enableChoicePosition. The test
            // compares strings, so an entry must be exactly the index text, and " 1" with a space
            // does not match 1.
            if (!BaseUtil.isEmpty(enableChoicePosition) && Arrays.asList(enableChoicePosition.split(",")).contains(String.valueOf(position))) {
                for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                    if (!(itemsLayout.getChildAt(i) instanceof IconTextView)) continue;
                    if (i == position) {
                        ((IconTextView) itemsLayout.getChildAt(i)).setTvTextColor(ContextCompat.getColor(getContext(), textSelColor));
                    } else {
                        ((IconTextView) itemsLayout.getChildAt(i)).setTvTextColor(ContextCompat.getColor(getContext(), textColor));
                    }
                }
            }
            // User taps close the menu when isChoiceClose is on, but programmatic clicks never do.
            // The flag is then reset so the next click counts as a user tap.
            if (!programmaticClick && closeOnChoice) {
                open = false;
                animateToggle(false);
            }
            programmaticClick = false;
            if (menuClickListener != null) {
                menuClickListener.OnMenuClick(v, position);
            }
        }
    }

    /**
     * Over 500 ms this slides between offset and 0 on X, or between -offset and 0 on Y. The arrow
     * turns from 0 to 180 when opening and from 180 to 360 when closing.
     */
    private void animateToggle(boolean open) {
        if (isLeftToRight) {
            if (open) {
                AnimationUtil.translation(this, 1, 500, new float[]{offset, 0});
                AnimationUtil.rotation(arrowView, 3, 500, 0, 180);
            } else {
                AnimationUtil.translation(this, 1, 500, new float[]{0, offset});
                AnimationUtil.rotation(arrowView, 3, 500, 180, 360);
            }
        } else {
            if (open) {
                AnimationUtil.translation(this, 2, 500, new float[]{-offset, 0});
                AnimationUtil.rotation(arrowView, 3, 500, 0, 180);
            } else {
                AnimationUtil.translation(this, 2, 500, new float[]{0, -offset});
                AnimationUtil.rotation(arrowView, 3, 500, 180, 360);
            }
        }
    }

}
