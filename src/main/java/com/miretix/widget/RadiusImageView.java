/*
 * An ImageView that clips its drawing to a rectangle with separately rounded corners. The size of
 * each corner comes from XML, and an unset corner takes the shared radius. onLayout stores the
 * view size, and onDraw builds a clip path from it before the image is drawn.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.miretix.library.R;

public class RadiusImageView extends AppCompatImageView {

    private int radius;
    private int leftTopRadius;
    private int rightTopRadius;
    private int rightBottomRadius;
    private int leftBottomRadius;
    /**
     * 0 marks a corner as unset, so an explicit 0 cannot be told apart from a missing attribute.
     */
    private int defaultRadius = 0;

    private float viewWidth;
    private float viewHeight;

    /**
     * Chained constructors each call initAttrs, so it can run up to three times; every run reads
     * the same attributes and produces the same values.
     */
    public RadiusImageView(Context context) {
        this(context, null);
        initAttrs(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttrs(context, attrs);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }


    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
        radius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius, defaultRadius);
        leftTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius, defaultRadius);
        rightTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius, defaultRadius);
        rightBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius, defaultRadius);
        leftBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius, defaultRadius);

        // An unset corner uses the shared radius: with radius 20 and no left_top_radius,
        // leftTopRadius becomes 20.
        if(defaultRadius ==leftTopRadius){
            leftTopRadius = radius;
        }
        if(defaultRadius ==rightTopRadius){
            rightTopRadius = radius;
        }
        if(defaultRadius ==rightBottomRadius){
            rightBottomRadius = radius;
        }
        if(defaultRadius ==leftBottomRadius){
            leftBottomRadius = radius;
        }
        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for onDraw; until the first layout both stay 0.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Space needed by the corners: left corners 10 and 5 with right corners 20 and 30 need
        // max(10, 5) + max(20, 30) = 40 px of width.
        int widthTemp = Math.max(leftTopRadius, leftBottomRadius) + Math.max(rightTopRadius, rightBottomRadius);
        int heightTemp = Math.max(leftTopRadius, rightTopRadius) + Math.max(leftBottomRadius, rightBottomRadius);

        // When the corners do not fit, no clipping is applied and the image draws square; width
        // allows equality, height needs strictly more.
        if (viewWidth >= widthTemp && viewHeight > heightTemp) {
            // Each corner is a quadratic curve with the true corner as its control point, so the
            // rounding only approximates a circular arc.
            Path path = new Path();
            path.moveTo(leftTopRadius, 0);
            //top
            path.lineTo(viewWidth - rightTopRadius, 0);
            //right top
            path.quadTo(viewWidth, 0, viewWidth, rightTopRadius);
            //right
            path.lineTo(viewWidth, viewHeight - rightBottomRadius);
            //right bottom
            path.quadTo(viewWidth, viewHeight, viewWidth - rightBottomRadius, viewHeight);
            //bottom
            path.lineTo(leftBottomRadius, viewHeight);
            //left bottom
            path.quadTo(0, viewHeight, 0, viewHeight - leftBottomRadius);
            //left
            path.lineTo(0, leftTopRadius);
            //left top
            path.quadTo(0, 0, leftTopRadius, 0);
            // Clipping before super.onDraw makes the image drawing stay inside the rounded path.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);

    }
}
