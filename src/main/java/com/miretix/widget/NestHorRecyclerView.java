/*
 * A RecyclerView whose width is measured against a very large AT_MOST limit, so it takes the width
 * of its content instead of the parent's, for use inside a horizontal scrolling parent.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NestHorRecyclerView extends RecyclerView {
    public NestHorRecyclerView(Context context) {
        super(context);
    }

    public NestHorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Shifting MAX_VALUE right by 2 keeps the size inside the 30 bits that MeasureSpec
        // reserves for size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST), heightSpec);
    }
}
