/*
 * A RecyclerView whose height is measured against a very large AT_MOST limit, so it grows to the
 * full height of its content, for use inside a vertical scrolling parent.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NestVerRecyclerView extends RecyclerView {
    public NestVerRecyclerView(Context context) {
        super(context);
    }

    public NestVerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Shifting MAX_VALUE right by 2 keeps the size inside the 30 bits that MeasureSpec
        // reserves for size.
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
