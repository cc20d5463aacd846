/*
 * A round button view that can be dragged and deleted; it draws either centered text or a
 * stretched image over an oval gradient background, with a small circle icon in its top-right
 * corner. Touches reach dispatchTouchEvent first: a down press inside the icon's square asks the
 * listener to delete the view, and each press or release recolors the text paint.
 * DragTouchListener moves the view on every move event. On release it turns the final bounds into
 * LayoutParams for the current parent through the six-argument setLayoutParams. LayoutData mirrors
 * the latest bounds and size from onLayout and onSizeChanged, and the screen size read in init
 * bounds both the drag clamping and the margin math.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

public class RemovableBtnView extends View {
    private OnRemovableBtnViewListener listener;
    private Paint paint;
    private Paint bitmapPaint;
    private LayoutData layoutData;
    /**
     * Zero means no override: getViewWidth and getViewHeight then fall back to the real View size.
     */
    private int overrideWidth, overrideHeight;
    private CharSequence text;
    private Bitmap image;
    private Bitmap iconBitmap;
    /**
     * Screen pixel size is read once in init and used to clamp drags and to derive the right and
     * bottom margins.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Gates both drawing the corner icon and the delete hit test; dragging is controlled
     * separately by enableRemovable.
     */
    private boolean deleteEnabled = true;

    public RemovableBtnView(Context context) {
        super(context);
        init();
    }

    public RemovableBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Draws a stroked circle with a horizontal bar into a 2r by 2r bitmap. For example, r = 24 and
     * radio = 5 give a 48x48 bitmap, a circle of radius 19 and a bar from x = 10 to x = 38 at y =
     * 24.
     */
    private static Bitmap createCircleBitmap(int r, float radio, int color) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radio);
        Bitmap output = Bitmap.createBitmap(r * 2, r * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The radius is reduced by the stroke width so that the stroke, which straddles the path,
        // stays inside the bitmap.
        canvas.drawCircle(r, r, r - radio, mPaint);
        canvas.drawLine(radio * 2, r, r * 2 - radio * 2, r, mPaint);
        return output;
    }

    /**
     * Builds two radial-gradient ovals that differ only in stroke color. StateListDrawable uses
     * the first entry whose state matches, so the empty state set must be added last to act as the
     * fallback.
     */
    private StateListDrawable getBackgroundPressed() {
        GradientDrawable normalGradDrawable = new GradientDrawable();
        normalGradDrawable.setShape(GradientDrawable.OVAL);
        normalGradDrawable.setGradientCenter(0.5f, 0.5f);
        normalGradDrawable.setColors(new int[]{Color.parseColor("#66000000"), Color.parseColor("#55000000"), Color.parseColor("#44000000")});
        normalGradDrawable.setGradientRadius(1);
        normalGradDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        normalGradDrawable.setCornerRadius(dpToPx(360));
        normalGradDrawable.setStroke(dpToPx(1), Color.parseColor("#99db5335"));
        normalGradDrawable.setStroke(dpToPx(2), Color.parseColor("#88db5335"));
        normalGradDrawable.setStroke(dpToPx(4), Color.parseColor("#77db5335"));

        GradientDrawable pressedGradDrawable = new GradientDrawable();
        pressedGradDrawable.setShape(GradientDrawable.OVAL);
        pressedGradDrawable.setGradientCenter(0.5f, 0.5f);
        pressedGradDrawable.setColors(new int[]{Color.parseColor("#66000000"), Color.parseColor("#55000000"), Color.parseColor("#44000000")});
        pressedGradDrawable.setGradientRadius(1);
        pressedGradDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        pressedGradDrawable.setCornerRadius(dpToPx(360));
        pressedGradDrawable.setStroke(dpToPx(1), Color.parseColor("#66dddddd"));
        pressedGradDrawable.setStroke(dpToPx(2), Color.parseColor("#66dddddd"));
        pressedGradDrawable.setStroke(dpToPx(4), Color.parseColor("#44dddddd"));

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, normalGradDrawable);
        stateListDrawable.addState(new int[]{}, pressedGradDrawable);
        return stateListDrawable;
    }

    /**
     * Replaces the corner icon, whose size also sets the delete hit square; there is no invalidate
     * here, so the change shows on the next draw.
     */
    public void deleteIcon(int resId) {
        iconBitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            // The hit test covers the top-right square where onDraw paints the icon. For example,
            // a width of 200 and a 48px icon give x > 152 and y < 48. Because it uses
            // getViewWidth, an override width moves the hit area too.
            if (x > (getViewWidth() - iconBitmap.getWidth()) && y < iconBitmap.getHeight()) { // remove view
                if (deleteEnabled && listener != null) {
                    if (getParent() != null) { // 避免连续删除控件时出现空指针
                        listener.delete(this);
                    }
                }
            }

            // change color to difference when btn has been pressed
            paint.setColor(Color.parseColor("#db5335"));
            this.invalidate();

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // restore color when btn has been released
            paint.setColor(Color.parseColor("#ffffff"));
            this.invalidate();
        }
        // The super call delivers the event to the OnTouchListener and then onTouchEvent, so the
        // drag listener sees the same down event even after a delete request.
        return super.dispatchTouchEvent(event);
    }

    public void enableRemovable(boolean v) {
        // true installs a new drag listener with fresh lastX and lastY; false removes dragging
        // entirely.
        setOnTouchListener(v ? new DragTouchListener() : null);
    }

    public Bitmap getBmpImage() {
        return image;
    }

    public LayoutData getLayoutData() {
        return layoutData;
    }

    public Paint getPaint() {
        return paint;
    }

    public CharSequence getText() {
        return text;
    }

    public int getViewHeight() {
        return overrideHeight == 0 ? getHeight() : overrideHeight;
    }

    public int getViewWidth() {
        return overrideWidth == 0 ? getWidth() : overrideWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (deleteEnabled) {
            canvas.drawBitmap(iconBitmap, getViewWidth() - iconBitmap.getWidth(), 0, bitmapPaint);
        }

        if (image == null) {
            if (!TextUtils.isEmpty(text)) {
                // ascent is negative and descent positive, so half their sum's magnitude is how
                // far the baseline must sit below center for the glyphs to look vertically
                // centered. For example, ascent -40 and descent 10 give 15, so the baseline lies
                // 15px below the middle.
                float text_baseline = Math.abs(paint.ascent() + paint.descent()) / 2;
                // The paint uses Align.CENTER, so the x passed here is the text's horizontal
                // midpoint.
                canvas.drawText(text, 0, text.length(), getViewWidth() / 2f, getViewHeight() / 2f + text_baseline, paint);
            }
        } else {
            // A null source rect draws the whole bitmap stretched to the view size, without
            // keeping its aspect ratio.
            canvas.drawBitmap(image, null, new RectF(0, 0, getViewWidth(), getViewHeight()), bitmapPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This also runs when the drag listener calls view.layout, so layoutData follows the live
        // dragged position that ACTION_UP reads back.
        layoutData.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutData.setWidth(w);
        layoutData.setHeight(h);
    }

    public void setEnableDelete(boolean enableDelete) {
        this.deleteEnabled = enableDelete;
        invalidate();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        layoutData.setId(id);
    }

    /**
     * Decodes on the calling thread; postInvalidate queues a redraw and works from a non-UI
     * thread.
     */
    public void setImage(int res) {
        image = BitmapFactory.decodeResource(getResources(), res);
        postInvalidate();
    }

    /**
     * Converts absolute bounds into margins on LayoutParams of the parent's own type. For example,
     * with screenWidth 1080 and right 300, the right margin becomes 780. The new params replace
     * any the view had.
     */
    public void setLayoutParams(int width, int height, int left, int top, int right, int bottom) {
        layoutData.setWidth(width);
        layoutData.setHeight(height);
        layoutData.setBounds(left, top, right, bottom);

        ViewGroup.LayoutParams layoutParams;
        if (getParent() instanceof LinearLayout) {
            layoutParams = new LinearLayout.LayoutParams(width, height);
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = left;
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = top;
            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = screenWidth - right;
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = screenHeight - bottom;

            setLayoutParams(layoutParams);
        } else if (getParent() instanceof FrameLayout) {
            layoutParams = new FrameLayout.LayoutParams(width, height);
            ((FrameLayout.LayoutParams) layoutParams).leftMargin = left;
            ((FrameLayout.LayoutParams) layoutParams).topMargin = top;
            ((FrameLayout.LayoutParams) layoutParams).rightMargin = screenWidth - right;
            ((FrameLayout.LayoutParams) layoutParams).bottomMargin = screenHeight - bottom;

            setLayoutParams(layoutParams);
        } else if (getParent() instanceof RelativeLayout) {
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            ((RelativeLayout.LayoutParams) layoutParams).leftMargin = left;
            ((RelativeLayout.LayoutParams) layoutParams).topMargin = top;
            ((RelativeLayout.LayoutParams) layoutParams).rightMargin = screenWidth - right;
            ((RelativeLayout.LayoutParams) layoutParams).bottomMargin = screenHeight - bottom;

            setLayoutParams(layoutParams);
        } else if (getParent() instanceof ConstraintLayout) {
            // In ConstraintLayout, 0 is the parent id, so start and top are anchored to the parent
            // and the margins act as offsets from its edges.
            layoutParams = new ConstraintLayout.LayoutParams(width, height);
            ((ConstraintLayout.LayoutParams) layoutParams).startToStart = 0;
            ((ConstraintLayout.LayoutParams) layoutParams).topToTop = 0;
            ((ConstraintLayout.LayoutParams) layoutParams).leftMargin = left;
            ((ConstraintLayout.LayoutParams) layoutParams).topMargin = top;
            ((ConstraintLayout.LayoutParams) layoutParams).rightMargin = screenWidth - right;
            ((ConstraintLayout.LayoutParams) layoutParams).bottomMargin = screenHeight - bottom;

            setLayoutParams(layoutParams);
        } else { // todo, complete other layout class
            // Other parents get only width and height, so the dragged position is not carried into
            // the params.
            layoutParams = new ViewGroup.LayoutParams(width, height);
            setLayoutParams(layoutParams);
        }
    }

    public void setOnRemovableBtnViewListener(OnRemovableBtnViewListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        postInvalidate();
    }

    /**
     * Neither invalidates nor relayouts; the values take effect on the next draw or touch hit
     * test.
     */
    public void setWidthAndHeight(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
    }

    private void init() {
        // Created first because onSizeChanged and onLayout write into it.
        layoutData = new LayoutData();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        setClickable(true);
        enableRemovable(true);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        // set size text
        paint.setTextSize(dpToPx(20));
        // set alignment for text
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SERIF);

        // The icon radius is 12dp, giving a 24dp square, while the stroke width of 5 is in raw
        // pixels.
        iconBitmap = createCircleBitmap(dpToPx(12), 5, Color.RED);

        setBackground(getBackgroundPressed());
    }

    /**
     * Moves the view with the finger. Only the delta between successive events is applied, and the
     * result is clamped to the screen rectangle.
     */
    class DragTouchListener implements OnTouchListener {
        int lastX, lastY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int l, r, t, b;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view itself moves, so
                    // event-local coordinates would shift under the finger.
                    lastX = (int) motionEvent.getRawX();
                    lastY = (int) motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) motionEvent.getRawX() - lastX;
                    int dy = (int) motionEvent.getRawY() - lastY;

                    l = view.getLeft() + dx;
                    b = view.getBottom() + dy;
                    r = view.getRight() + dx;
                    t = view.getTop() + dy;
                    // Check the boundary of the screen, if out of range will move itself
                    if (l < 0) {
                        l = 0;
                        r = l + view.getWidth();
                    }
                    if (t < 0) {
                        t = 0;
                        b = t + view.getHeight();
                    }
                    if (r > screenWidth) {
                        r = screenWidth;
                        l = r - view.getWidth();
                    }
                    if (b > screenHeight) {
                        b = screenHeight;
                        t = b - view.getHeight();
                    }
                    // layout() repositions the view directly without a layout request, and
                    // onLayout then updates layoutData.
                    view.layout(l, t, r, b);

                    // Resetting the last point makes the next delta incremental rather than
                    // measured from the first touch.
                    lastX = (int) motionEvent.getRawX();
                    lastY = (int) motionEvent.getRawY();
                    view.postInvalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Persists the dragged bounds as LayoutParams so that a later parent layout
                    // pass keeps the view where it was dropped.
                    setLayoutParams(view.getWidth(), view.getHeight(), layoutData.left, layoutData.top, layoutData.right, layoutData.bottom);

                    break;
            }

            // Returning false lets onTouchEvent still run, so clicks and the pressed background
            // state keep working during drags.
            return false;
        }
    }

    public interface OnRemovableBtnViewListener {
        void delete(View v);
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel. For example, 20dp at density 2.75 gives 55 + 0.5, which
        // truncates to 55.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Plain holder of the view's last known bounds, size and id, written by the enclosing view's
     * layout callbacks and setters.
     */
    public static class LayoutData {
        int left, top, right, bottom, width, height, id;
        public int getBottom() {
            return bottom;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

        public int getTop() {
            return top;
        }

        public int getWidth() {
            return width;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * Private, yet still reachable from RemovableBtnView because it is a nested class.
         */
        private void setBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
