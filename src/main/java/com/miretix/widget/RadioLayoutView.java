/*
 * A LinearLayout that makes its children act as a single choice group. initUI tags each child with
 * its position, sets this view as its click listener and marks the first child selected. onClick
 * swaps the backgrounds and reports the old and new positions.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.miretix.library.R;

/**
 * container 里面的 item 单选
 */
public class RadioLayoutView extends LinearLayout implements View.OnClickListener {

    private final Drawable defaultBackground;
    private final Drawable selectedBackground;
    /**
     * Currently selected child; set to the first child by initUI.
     */
    private View selectedView;
    private OnItemClickListener listener;

    public RadioLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioLayoutView);
        defaultBackground = a.getDrawable(R.styleable.RadioLayoutView_rlmvDefBg);
        selectedBackground = a.getDrawable(R.styleable.RadioLayoutView_rlmvSelBg);
        a.recycle();
    }

    /**
     * Every call moves the selection back to the first child. Children added after inflation get
     * no tag or click listener until this runs again.
     */
    public void initUI() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Stored as a String; onClick parses it back to an int.
            child.setTag(R.id.radiolayoutview_pos, String.valueOf(i));
            child.setOnClickListener(this);
            if (i == 0) {
                selectedView = child;
                child.setBackground(selectedBackground);
            } else {
                child.setBackground(defaultBackground);
            }
        }
    }

    /**
     * Any invalidate() call rebuilds the tags and listeners, keeps the current selection while that
     * child is still in this layout, and redraws the layout.
     */
    @Override
    public void invalidate() {
        View previous = selectedView;
        initUI();
        if (previous != null && previous != selectedView && previous.getParent() == this) {
            selectedView.setBackground(defaultBackground);
            previous.setBackground(selectedBackground);
            selectedView = previous;
        }
        super.invalidate();
    }

    @Override
    public void onClick(View view) {
        // Clicking the selected child does nothing and sends no callback.
        if (selectedView == view)
            return;
        view.setBackground(selectedBackground);
        // selectedView is set because clicks come only from children that initUI has set up, which
        // also sets the first child.
        selectedView.setBackground(defaultBackground);
        if (listener != null) {
            int oldPos = Integer.parseInt((String) selectedView.getTag(R.id.radiolayoutview_pos));
            int newPos = Integer.parseInt((String) view.getTag(R.id.radiolayoutview_pos));
            listener.onItemClick(view, oldPos, newPos);
        }
        // Updated after the callback, so the old position is read before the swap.
        selectedView = view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initUI();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int oldPos, int newPos);
    }
}
