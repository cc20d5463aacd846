/*
 * Holds the editing state of one removable widget: a ViewData with its size, position, zoom and
 * alpha, the delete-badge bitmap, and the delete and drag flags. onSizeChanged and onLayout keep
 * ViewData in step with every layout pass. enableRemovable installs a touch listener that drags
 * the widget with v.layout; on release commit turns the final bounds into layout params and
 * reports them through OnDispatchTouchListener.changeFinish, and a quick tap also opens
 * SetViewZoomDialog, whose callbacks write zoom and alpha into the same ViewData.
 */
package com.briteto.roamtool.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briteto.roamtool.dialog.SetViewZoomDialog;
import com.briteto.roamtool.ui.widget.interfaces.OnDispatchTouchListener;
import com.briteto.roamtool.ui.widget.interfaces.ViewData;

/**
 * The move, zoom, fade and delete behaviour of BaseRemovableRockerView, for the removable widgets
 * that cannot extend it (a ConstraintLayout d-pad, an ImageView key). The widget forwards its
 * size, layout, draw and press calls here.
 */
class RemovableViewHelper {
    private final View view;
    private final ViewData viewData = new ViewData();
    private final Paint paintDel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bmpDel;
    private OnDispatchTouchListener onDispatchTouchListener;
    private boolean isEnableDel;
    private boolean isRemovable;

    RemovableViewHelper(View view) {
        this.view = view;
        // Badge radius is 8 dp rounded: at density 2.0 r is 16, so the badge bitmap is 32 by 32
        // pixels.
        int r = (int) (8 * view.getResources().getDisplayMetrics().density + 0.5f);
        bmpDel = drawDel(r, 5, Color.RED);
    }

    ViewData getViewData() {
        return viewData;
    }

    void setOnDispatchTouchListener(OnDispatchTouchListener onDispatchTouchListener) {
        this.onDispatchTouchListener = onDispatchTouchListener;
    }

    void setEnableDelete(boolean enable) {
        isEnableDel = enable;
        view.invalidate();
    }

    boolean isRemovable() {
        return isRemovable;
    }

    void enableRemovable(boolean enable) {
        isRemovable = enable;
        // Passing null clears any touch listener the view had, not only this one.
        view.setOnTouchListener(enable ? new RemovableTouchListener() : null);
    }

    void onSizeChanged(int w, int h) {
        viewData.setWidth(w);
        viewData.setHeight(h);
    }

    void onLayout(int left, int top, int right, int bottom) {
        viewData.setViewData(left, top, right, bottom);
    }

    /**
     * A press on the badge tells the listener and removes the widget; returns whether it did.
     */
    boolean dispatchDelete(MotionEvent ev) {
        // Only ACTION_DOWN can hit the badge, and only while delete is enabled.
        if (ev.getAction() != MotionEvent.ACTION_DOWN || !isEnableDel) return false;
        // The hit area is the badge's square in the top-right corner: with a 32-px badge on a
        // 200-px-wide view, x above 168 and y below 32.
        if (ev.getX() > view.getWidth() - bmpDel.getWidth() && ev.getY() < bmpDel.getHeight()) {
            // The listener is told while the widget is still attached; a widget with no parent is
            // neither reported nor removed, yet the press is still consumed.
            if (onDispatchTouchListener != null && view.getParent() != null) {
                onDispatchTouchListener.delete(view);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return true;
        }
        return false;
    }

    void drawDelete(Canvas canvas) {
        if (isEnableDel) {
            canvas.drawBitmap(bmpDel, view.getWidth() - bmpDel.getWidth(), 0, paintDel);
        }
    }

    /**
     * Keeps a dragged position as the widget's margins, so the next layout pass leaves it there.
     */
    private void commit(int width, int height, int left, int top, int right, int bottom) {
        view.post(() -> {
            viewData.setWidth(width);
            viewData.setHeight(height);
            viewData.setViewData(left, top, right, bottom);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.width = width;
                lp.height = height;
                // Only leftMargin and topMargin are set; right and bottom go to ViewData only.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).leftMargin = left;
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = top;
                }
                view.setLayoutParams(lp);
            }
            if (onDispatchTouchListener != null) {
                onDispatchTouchListener.changeFinish(viewData);
            }
        });
    }

    /**
     * Moves the widget with the finger inside the display; a quick tap opens the zoom dialog.
     */
    private class RemovableTouchListener implements View.OnTouchListener {
        /**
         * lastX and lastY hold the previous raw point for deltas; downX, downY and downTime stay
         * at the press to tell a tap.
         */
        int lastX, lastY, downX, downY;
        long downTime;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    downX = lastX;
                    downY = lastY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    // Within 300 ms and under 5 px of the last point the move is ignored; lastX
                    // and lastY stay put, so small moves add up until one crosses the threshold.
                    if (System.currentTimeMillis() - downTime < 300 && Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                        return true;
                    }
                    DisplayMetrics metrics = v.getResources().getDisplayMetrics();
                    // Keeps the widget inside the display: with widthPixels 1920, a 200-px width
                    // and left 1700, dx 50 gives min(1750, 1720) = 1720.
                    int left = Math.max(0, Math.min(v.getLeft() + dx, metrics.widthPixels - v.getWidth()));
                    int top = Math.max(0, Math.min(v.getTop() + dy, metrics.heightPixels - v.getHeight()));
                    // layout moves the view for now only; commit on release keeps the result.
                    v.layout(left, top, left + v.getWidth(), top + v.getHeight());
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is under 300 ms from the press and under 5 px in raw x and y from it.
                    if (System.currentTimeMillis() - downTime < 300
                            && Math.abs(event.getRawX() - downX) < 5 && Math.abs(event.getRawY() - downY) < 5) {
                        SetViewZoomDialog setViewZoomDialog = SetViewZoomDialog.build(v.getContext());
                        setViewZoomDialog.show(v, new SetViewZoomDialog.OnZoomCallback() {
                            @Override
                            public void onZoomMultiple(int stepNum) {
                                viewData.setZoomMultiple(stepNum);
                            }

                            @Override
                            public void onAlpha(float alpha) {
                                viewData.setAlpha(alpha);
                            }
                        });
                        setViewZoomDialog.setStepNum(viewData.getZoomMultiple());
                        setViewZoomDialog.setAlpha(viewData.getAlpha());
                    }
                    // Runs for taps and drags alike, so ViewData and the layout params end at the
                    // view's current bounds.
                    commit(v.getWidth(), v.getHeight(), v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the widget gets no click or long-press of its own while
            // dragging is on.
            return true;
        }
    }

    private static Bitmap drawDel(int r, float strokeWidth, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        Bitmap bmp = Bitmap.createBitmap(r * 2, r * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Circle radius is r minus the stroke width so the stroke stays inside the bitmap; with r
        // 16 the line runs from x 10 to 22 at y 16.
        canvas.drawCircle(r, r, r - strokeWidth, paint);
        canvas.drawLine(strokeWidth * 2, r, 2 * r - strokeWidth * 2, r, paint);
        return bmp;
    }
}
