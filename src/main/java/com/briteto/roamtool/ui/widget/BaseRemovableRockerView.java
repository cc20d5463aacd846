/*
 * Lets a RockerView be dragged, resized, given a zoom step and alpha, or deleted inside its
 * parent. A ViewData instance mirrors the view's size and edges. onSizeChanged and onLayout keep
 * it current, and the touch listener moves the view during a drag. On release, setLayoutParams2
 * turns the new edges into margins of the parent's own LayoutParams type, so the next layout pass
 * keeps the position. When delete mode is on, onDraw paints a red minus badge in the top-right
 * corner and dispatchTouchEvent treats a press inside it as removal. Every layout change ends by
 * passing viewData to the listener's changeFinish.
 */
package com.briteto.roamtool.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miretix.util.ScreenUtil;
import com.miretix.widget.RockerView;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.dialog.SetViewZoomDialog;
import com.briteto.roamtool.ui.widget.interfaces.OnDispatchTouchListener;
import com.briteto.roamtool.ui.widget.interfaces.ViewData;

public class BaseRemovableRockerView extends RockerView {

    /**
     * Receives delete and changeFinish callbacks; it may be null, and every use checks for that
     * first.
     */
    private OnDispatchTouchListener onDispatchTouchListener;

    /**
     * Paint used only to blit the badge bitmap.
     */
    private Paint paintDel = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared record of size, edges, zoom step and alpha. It is written by the layout callbacks,
     * the drag listener and the zoom dialog, and getViewData hands out this same instance.
     */
    private ViewData viewData = new ViewData();
    /**
     * Built once in the constructor; its size also defines the hit area checked in
     * dispatchTouchEvent.
     */
    private Bitmap bmpDel;
    /**
     * Limits a drag may not pass, taken from display metrics on every layout; setLayoutParams2
     * also uses them to derive the right and bottom margins.
     */
    private int smoothRectWidth, smoothRectHeight;

    /**
     * When true, the badge is drawn and a press on it removes the view.
     */
    private boolean isEnableDel;

    public BaseRemovableRockerView(Context context) {
        this(context, null);
    }

    public BaseRemovableRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dragging starts off until a caller passes true to enableRemovable.
        enableRemovable(false);
        // The badge radius is 8dp, so the bitmap is 16dp square; at density 2 that gives r = 16px
        // and a 32x32 bitmap.
        bmpDel = drawDel(dip2px(8), 5, Color.RED);
    }

    public void setOnDispatchTouchListener(OnDispatchTouchListener onDispatchTouchListener) {
        this.onDispatchTouchListener = onDispatchTouchListener;
    }

    /**
     * invalidate makes onDraw add or drop the badge right away.
     */
    public void setEnableDelete(boolean isEnableViewIcon) {
        this.isEnableDel = isEnableViewIcon;
        invalidate();
    }


    public ViewData getViewData() {
        return viewData;
    }

    /**
     * Only the zoom step is copied from the bean; size and position come from layout.
     */
    public void setCustomViewData(CustomLayoutBean.ViewData vd) {
        viewData.setZoomMultiple(vd.getZoomMultiple());

    }

    /**
     * Passing null removes the drag listener. Each call with true installs a fresh listener, so
     * its lastX, lastY and downTime start from zero.
     */
    public void enableRemovable(boolean enable) {
        setOnTouchListener(enable ? new RemovableTouchListener() : null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewData.setWidth(w);
        viewData.setHeight(h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The drag bounds are refreshed before the edges are stored, so a later drag clamps to the
        // current display size.
        setSmoothRect();
        viewData.setViewData(left, top, right, bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked; later events of the same gesture go straight to
        // super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            // The hit area is the badge square at the top-right corner; for example, width 200 and
            // a 32px badge give x > 168 and y < 32.
            int minX = getWidth() - bmpDel.getWidth();
            if (x > minX && y < bmpDel.getHeight() && isEnableDel) {
                if (onDispatchTouchListener != null && getParent() != null) {
                    // The listener is told while the view is still attached, because the next step
                    // detaches it.
                    onDispatchTouchListener.delete(this);
                }
                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                // Consuming the press keeps both the rocker and the drag listener from seeing it.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEnableDel) {
            // Drawn after super so the badge sits on top of the rocker.
            canvas.drawBitmap(bmpDel, getWidth() - bmpDel.getWidth(), 0, paintDel);
        }
    }


    /**
     * Applies an absolute pixel size and position. The work is posted so it runs on the UI thread
     * after the current pass, when the view has LayoutParams to reuse. The existing params are
     * cast to the parent's type; right and bottom are only stored in viewData.
     */
    public void setLayoutParams(int width, int height, int left, int top, int right, int bottom) {
        post(() -> {

            viewData.setWidth(width);
            viewData.setHeight(height);
            viewData.setViewData(left, top, right, bottom);

            if (getParent() instanceof LinearLayout) {
                LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) this.getLayoutParams();
                lllp.width = viewData.getWidth();
                lllp.height = viewData.getHeight();
                lllp.leftMargin = viewData.getLeft();
                lllp.topMargin = viewData.getTop();
                setLayoutParams(lllp);
            } else if (getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams lllp = (FrameLayout.LayoutParams) this.getLayoutParams();
                lllp.width = viewData.getWidth();
                lllp.height = viewData.getHeight();
                lllp.leftMargin = viewData.getLeft();
                lllp.topMargin = viewData.getTop();
                setLayoutParams(lllp);
            } else if (getParent() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) this.getLayoutParams();
                lllp.width = viewData.getWidth();
                lllp.height = viewData.getHeight();
                lllp.leftMargin = viewData.getLeft();
                lllp.topMargin = viewData.getTop();
                setLayoutParams(lllp);
            } else if (getParent() instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams lllp = (ConstraintLayout.LayoutParams) this.getLayoutParams();
                // In ConstraintLayout, id 0 is the parent, so start and top are anchored to the
                // parent and the margins act as offsets from its top-left corner.
                lllp.startToStart = 0;
                lllp.topToTop = 0;
                lllp.width = viewData.getWidth();
                lllp.height = viewData.getHeight();
                lllp.leftMargin = viewData.getLeft();
                lllp.topMargin = viewData.getTop();
                setLayoutParams(lllp);
            } else {
                // Plain ViewGroup params have no margins, so only the size is applied here.
                ViewGroup.LayoutParams llp = this.getLayoutParams();
                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                setLayoutParams(llp);
            }

            if (onDispatchTouchListener != null) {
                onDispatchTouchListener.changeFinish(viewData);
            }
        });

    }

    /**
     * Same as the pixel version, but the arguments are screen percentages that ScreenUtil converts
     * to pixels. Fresh LayoutParams are built instead of reusing the current ones. Right and
     * bottom are the converted left and top plus the converted width and height.
     */
    public void setLayoutParams(float width, float height, float left, float top) {
        post(() -> {
            viewData.setWidth((int) ScreenUtil.getHorizontalSizeByPercent(getContext(), width));
            viewData.setHeight((int) ScreenUtil.getVerticalSizeByPercent(getContext(), height));
            viewData.setViewData(
                    (int) ScreenUtil.getHorizontalSizeByPercent(getContext(), left),
                    (int) ScreenUtil.getVerticalSizeByPercent(getContext(), top),
                    (int) ScreenUtil.getHorizontalSizeByPercent(getContext(), left) + viewData.getWidth(),
                    (int) ScreenUtil.getVerticalSizeByPercent(getContext(), top) + viewData.getHeight()
            );

            if (getParent() instanceof LinearLayout) {
                // The WRAP_CONTENT values are overwritten at once by the computed width and
                // height.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                llp.leftMargin = viewData.getLeft();
                llp.topMargin = viewData.getTop();
                setLayoutParams(llp);
            } else if (getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                llp.leftMargin = viewData.getLeft();
                llp.topMargin = viewData.getTop();
                setLayoutParams(llp);
            } else if (getParent() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                llp.leftMargin = viewData.getLeft();
                llp.topMargin = viewData.getTop();
                setLayoutParams(llp);
            } else if (getParent() instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams llp = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                llp.startToStart = 0;
                llp.topToTop = 0;
                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                llp.leftMargin = viewData.getLeft();
                llp.topMargin = viewData.getTop();
                setLayoutParams(llp);
            } else {
                ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                llp.width = viewData.getWidth();
                llp.height = viewData.getHeight();
                setLayoutParams(llp);
            }

            // Called after the params are set, so the listener sees the final viewData.
            if (onDispatchTouchListener != null) {
                onDispatchTouchListener.changeFinish(viewData);
            }
        });
    }

    /**
     * Commits a drag result as margins on all four sides. The right margin is the distance to the
     * display edge; for example, smoothRectWidth 1920 and right 400 give a rightMargin of 1520.
     */
    private void setLayoutParams2(int width, int height, int left, int top, int right, int bottom) {
        post(() -> {
            viewData.setWidth(width);
            viewData.setHeight(height);
            viewData.setViewData(left, top, right, bottom);

            if (getParent() instanceof LinearLayout) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        width,
                        height
                );
                llp.width = width;
                llp.height = height;
                llp.leftMargin = left;
                llp.topMargin = top;
                llp.rightMargin = smoothRectWidth - right;
                llp.bottomMargin = smoothRectHeight - bottom;
                setLayoutParams(llp);
            } else if (getParent() instanceof FrameLayout) {
                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                        width,
                        height
                );
                llp.leftMargin = left;
                llp.topMargin = top;
                llp.rightMargin = smoothRectWidth - right;
                llp.bottomMargin = smoothRectHeight - bottom;
                setLayoutParams(llp);
            } else if (getParent() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                        width,
                        height
                );
                llp.leftMargin = left;
                llp.topMargin = top;
                llp.rightMargin = smoothRectWidth - right;
                llp.bottomMargin = smoothRectHeight - bottom;
                setLayoutParams(llp);
            } else if (getParent() instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams llp = new ConstraintLayout.LayoutParams(
                        width,
                        height
                );
                llp.width = width;
                llp.height = height;
                llp.startToStart = 0;
                llp.topToTop = 0;
                llp.leftMargin = left;
                llp.topMargin = top;
                llp.rightMargin = smoothRectWidth - right;
                llp.bottomMargin = smoothRectHeight - bottom;
                setLayoutParams(llp);
            } else {
                // No margin-capable params exist here, so the dragged position is not kept.
                setLayoutParams(new ViewGroup.LayoutParams(
                        width,
                        height
                ));
            }

            if (onDispatchTouchListener != null) {
                onDispatchTouchListener.changeFinish(viewData);
            }
        });
    }

    /**
     * Moves the view with view.layout() during a drag and persists the result through
     * setLayoutParams2 on release; a quick tap opens the zoom dialog instead.
     */
    class RemovableTouchListener implements OnTouchListener {
        /**
         * x轴上一点
         */
        int lastX;
        /**
         * y轴上一点
         */
        int lastY;

        /**
         * 按下的时间
         */
        private long downTime;

        /**
         * Whether the view was moved since the last press.
         */
        private boolean moved;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used so the delta is not skewed by the view
                    // moving under the finger.
                    downTime = System.currentTimeMillis();
                    moved = false;
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    long currentTimeMillis = System.currentTimeMillis();

                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    // Within the first 300ms, a move under 5px on both axes is ignored so a tap is
                    // not read as a drag. lastX and lastY are not updated here, so small moves add
                    // up until one passes the threshold.
                    if (currentTimeMillis - downTime < 300 && (Math.abs(dx) < 5 && Math.abs(dy) < 5)) {
                        return false;
                    }
                    //表示view距左边的大小
                    int left = view.getLeft() + dx;
                    //表示view距下边的大小
                    int bottom = view.getBottom() + dy;
                    //表示view距右边的大小
                    int right = view.getRight() + dx;
                    //表示view距上边的大小
                    int top = view.getTop() + dy;
                    //拖动超出左边

                    if (left < 0) {
                        // Each clamp keeps the size fixed by recomputing the opposite edge from
                        // the width or height. The right clamp runs after the left one, so a view
                        // wider than the display ends up with a negative left.
                        left = 0;
                        right = left + view.getWidth();
                    }
                    //拖动超出顶部
                    if (top < 0) {
                        top = 0;
                        bottom = top + view.getHeight();
                    }
                    //拖动右部
                    if (right > smoothRectWidth) {
                        // For example, smoothRectWidth 1920, width 200 and right 2000 become right
                        // 1920 and left 1720.
                        right = smoothRectWidth;
                        left = right - view.getWidth();
                    }
                    //拖动底部
                    if (bottom > smoothRectHeight) {
                        bottom = smoothRectHeight;
                        top = bottom - view.getHeight();
                    }
                    //开始放置
                    view.layout(left, top, right, bottom);
                    moved = true;
                    // The reference is reset so the next MOVE delta is measured from this event.
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    view.postInvalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is a release within 300ms and within 5px of the last recorded point,
                    // with no drag since the press.
                    long duration = System.currentTimeMillis() - downTime;
                    if (!moved && duration < 300 && Math.abs(event.getRawX() - lastX) < 5 && Math.abs(event.getRawY() - lastY) < 5) {

                        SetViewZoomDialog setViewZoomDialog = SetViewZoomDialog.build(getContext());
                        setViewZoomDialog.show(view, new SetViewZoomDialog.OnZoomCallback() {
                            @Override
                            public void onZoomMultiple(int stepNum) {
                                // The dialog callbacks write the zoom step and alpha straight into
                                // the shared viewData.
                                viewData.setZoomMultiple(stepNum);
                            }

                            @Override
                            public void onAlpha(float progress) {
                                viewData.setAlpha(progress);
                            }
                        });
                        // The dialog is seeded with the current values after it is shown.
                        setViewZoomDialog.setStepNum(viewData.getZoomMultiple());
                        setViewZoomDialog.setAlpha(viewData.getAlpha());
                    }

                    // Runs on every release, tap or drag. The viewData edges were refreshed by
                    // onLayout when view.layout() moved the view.
                    setLayoutParams2(view.getWidth(), view.getHeight(),
                            viewData.left,
                            viewData.top,
                            viewData.right,
                            viewData.bottom
                    );

                    break;
                default:
                    break;
            }
            // Returning false lets each event continue to the view's own touch handling, so the
            // rocker still responds.
            return false;
        }
    }

    /**
     * Sets the drag bounds to the full display size in pixels.
     */
    private void setSmoothRect() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusHeight = 0;
        if (resourceId > 0) {
            statusHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // getContext() must be an Activity, or this cast throws a ClassCastException.
        int top = ((Activity) getContext()).findViewById(Window.ID_ANDROID_CONTENT).getTop();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        smoothRectWidth = metrics.widthPixels;
        smoothRectHeight = metrics.heightPixels;

    }

    /**
     * Draws a stroked circle with a horizontal bar. With r = 16 and stroke 5, the bitmap is 32x32,
     * the circle has radius 11 centred at (16,16), and the line runs from x = 10 to x = 22 at y =
     * 16.
     */
    private Bitmap drawDel(int r, float strokeWidth, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        Bitmap bmp = Bitmap.createBitmap(r * 2, r * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        canvas.drawCircle(r, r, r - strokeWidth, paint);
        canvas.drawLine(strokeWidth * 2, r, 2 * r - strokeWidth * 2,
                r, paint);
        return bmp;
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 8dp at density 2.75 gives 22 + 0.5, truncated to 22.
        return (int) (dpValue * scale + 0.5f);
    }

}
