/*
 * Displays one drawable through a Matrix, first fitted to the view, then changed by touch: one
 * finger pans, two fingers pinch-zoom, a quick second press toggles zoom, and a 500 ms hold opens
 * the context menu through run(). onDraw computes the fit scale, minScale and maxScale whenever
 * needsLayout is set, then draws the drawable through the matrix. onTouchEvent changes the matrix
 * and then calls invalidate. Before calling the fixTranslation helpers or centerImage, the code
 * copies the matrix into matrixValues, because those methods read that copy and not the live
 * matrix.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomImageView extends AppCompatImageView implements Runnable {

    /**
     * Mutable coordinate pair; the three instances are created once and overwritten on each touch
     * event.
     */
    public class Point {
        float x;
        float y;

        void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private Drawable drawable;
    /**
     * Snapshot of the matrix: index 0 is x scale, 2 is x translation, 4 is y scale, 5 is y
     * translation; it is only as fresh as the last getValues call.
     */
    private float[] matrixValues = new float[9];
    /**
     * When true, the next onDraw posts the fit scale onto the matrix; setImageDrawable and
     * onConfigurationChanged reset the matrix first so the fit is not stacked on an old transform.
     */
    private boolean needsLayout;
    private Matrix matrix;
    /**
     * Set when the context menu opened or a quick second press zoomed, so the following up event
     * does not also perform a click.
     */
    private boolean longPressed;
    private long pressTime;
    private float maxScale;
    private float minScale;
    private Point downPoint;
    private Point lastPoint;
    private Point secondPoint;
    /**
     * 0 idle, 1 one-finger drag, 2 two-finger pinch; moves in mode 0 do nothing.
     */
    private int touchMode;

    public ZoomImageView(Context context) {
        this(context, null, 0);
    }

    private void initView() {
        this.needsLayout = true;
        this.downPoint = new Point();
        this.lastPoint = new Point();
        this.secondPoint = new Point();
        this.matrix = new Matrix();
        this.drawable = getDrawable();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Returns a corrected dy: a scaled image shorter than the view is centred vertically whatever
     * dy was; otherwise the top edge may not move below 0 and the bottom edge may not rise above
     * the view height. Example: view 1000, image 400 at scale 2, ty 50 gives dy = (1000 - 800) / 2
     * - 50 = 50.
     */
    private float fixTranslationY(float dy, int imageHeight) {
        if (this.matrixValues[4] * imageHeight < getHeight()) {
            dy = (getHeight() - this.matrixValues[4] * imageHeight) / 2.0F - this.matrixValues[5];
        } else if (this.matrixValues[5] + dy >= 0.0F) {
            dy = -this.matrixValues[5];
        } else if (this.matrixValues[5] + imageHeight * this.matrixValues[4] + dy < getHeight()) {
            dy = getHeight() - this.matrixValues[5] - imageHeight * this.matrixValues[4];
        }
        return dy;
    }

    private double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2.0D) + Math.pow(y1 - y2, 2.0D));
    }

    // A second press within 200 ms centers the image and toggles between max and min scale
    private void centerImage(int imageWidth, int imageHeight) {
        // pressTime is written after this call in the down handler, so this compares against the
        // previous press.
        if (System.currentTimeMillis() - this.pressTime < 200L) {
            this.longPressed = true;
            float f;
            this.matrix.getValues(this.matrixValues);
            // Both offsets come from the snapshot taken before postTranslate, and the scale step
            // below reads the same unchanged snapshot.
            f = (getWidth() - imageWidth * this.matrixValues[0]) / 2.0F - this.matrixValues[2];
            float dy = (getHeight() - imageHeight * this.matrixValues[4]) / 2.0F - this.matrixValues[5];
            this.matrix.postTranslate(f, dy);
            if (this.matrixValues[4] < this.maxScale) {
                f = this.maxScale;
            } else {
                f = this.minScale;
            }
            // Turns the target absolute scale into a relative factor for postScale: at scale 1.5
            // with maxScale 10 the factor is 10 / 1.5 ≈ 6.67. Only the y scale is compared,
            // because every postScale here is uniform.
            f /= this.matrixValues[4];
            this.matrix.postScale(f, f, getWidth() / 2, getHeight() / 2);
            invalidate();
        }
    }

    private float fixTranslationX(float dx, int imageWidth) {
        if (this.matrixValues[0] * imageWidth < getWidth()) {
            dx = (getWidth() - this.matrixValues[0] * imageWidth) / 2.0F - this.matrixValues[2];
        } else if (this.matrixValues[2] + dx >= 0.0F) {
            dx = -this.matrixValues[2];
        } else if (this.matrixValues[2] + imageWidth * this.matrixValues[0] + dx < getWidth()) {
            dx = getWidth() - this.matrixValues[2] - imageWidth * this.matrixValues[0];
        }
        return dx;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the matrix lets the next draw fit the image to the new view size.
        this.matrix.reset();
        this.needsLayout = true;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        int i;
        int j;
        float f;
        // Picks the smaller of the width and height ratios so the whole image fits, then centres
        // it along the other axis. Example: view 1080x1920, image 540x540: ratios are 2 and about
        // 3.56, so f = 2 and ty = (1920 - 1080) / 2 = 420.
        if ((this.needsLayout) && (this.drawable != null)) {
            this.needsLayout = false;
            i = this.drawable.getIntrinsicWidth();
            j = this.drawable.getIntrinsicHeight();
            f = getWidth() * 1.0F / i;
            if (f > getHeight() * 1.0F / j) {
                f = getHeight() * 1.0F / j;
                this.minScale = f;
                this.matrix.postScale(f, f);
                this.matrix.postTranslate((getWidth() - i * f) / 2.0F, 0.0F);

            } else {
                this.minScale = f;
                this.matrix.postScale(f, f);
                this.matrix.postTranslate(0.0F, (getHeight() - j * f) / 2.0F);
            }
            // minScale is capped at 1, so an image enlarged to fit can still be pinched down to
            // its native size; maxScale is always ten times minScale.
            if (this.minScale > 1.0F) {
                this.minScale = 1.0F;
            }
            this.maxScale = (this.minScale * 10.0F);

        }
        canvas.concat(this.matrix);
        if (this.drawable != null) {
            this.drawable.draw(canvas);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking with 0xFF removes the pointer index bits.
        switch (0xFF & event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Schedules run() as a long press; a second finger, movement of more than 8 px, or
                // lifting the finger cancels it.
                postDelayed(this, 500L);
                this.touchMode = 1;
                this.downPoint.set(event.getX(), event.getY());
                this.lastPoint.set(event.getX(), event.getY());
                if (this.drawable != null) {
                    centerImage(this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
                }
                this.pressTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                removeCallbacks(this);
                if (event.getPointerCount() == 2) {
                    this.secondPoint.set(event.getX(1), event.getY(1));
                }
                this.touchMode = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.drawable == null) {
                    return true;
                }
                // Movement of more than 8 px from the down point counts as a drag and
                // cancels the pending long press.
                if (distance(event.getX(), event.getY(), this.downPoint.x, this.downPoint.y) > 8.0D) {
                    removeCallbacks(this);
                }

                this.matrix.getValues(this.matrixValues);
                if (this.touchMode == 1) {
                    float dx = event.getX() - this.lastPoint.x;
                    float dy = event.getY() - this.lastPoint.y;
                    dx = fixTranslationX(dx, this.drawable.getIntrinsicWidth());
                    dy = fixTranslationY(dy, this.drawable.getIntrinsicHeight());
                    this.matrix.postTranslate(dx, dy);
                    this.lastPoint.set(event.getX(), event.getY());
                } else if (this.touchMode == 2) {
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    // Ratio of the current finger spread to the previous one: 300 px now against
                    // 200 px before gives 1.5. If the current scale is 9 and maxScale is 10,
                    // newScale is 13.5, so the factor is clamped to 10 / 9.
                    float scale = (float) (distance(x1, y1, x2, y2) / distance(this.lastPoint.x, this.lastPoint.y, this.secondPoint.x, this.secondPoint.y));
                    float newScale = scale * this.matrixValues[4];
                    if (newScale < this.minScale)
                        scale = this.minScale / this.matrixValues[4];
                    else if (newScale > this.maxScale)
                        scale = this.maxScale / this.matrixValues[4];
                    // When the result still fits inside the view, zooming is about the view
                    // centre, otherwise about the midpoint between the fingers; both tests use the
                    // x scale.
                    if ((this.matrixValues[0] * this.drawable.getIntrinsicWidth() * scale < getWidth()) && (this.matrixValues[0] * this.drawable.getIntrinsicHeight() * scale < getHeight()))
                        this.matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
                    else
                        this.matrix.postScale(scale, scale, (x1 + x2) / 2.0F, (y1 + y2) / 2.0F);
                    this.lastPoint.set(x1, y1);
                    this.secondPoint.set(x2, y2);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(this);
                this.touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends the pinch; the finger still down does not pan until a new down event sets
                // mode 1.
                this.touchMode = 0;
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(this);
                // A click needs no long press or zoom toggle and an up point within 8 px of the
                // down point.
                if (this.longPressed) {
                    this.longPressed = false;
                } else if (distance(event.getX(), event.getY(), this.downPoint.x, this.downPoint.y) < 8.0D) {
                    performClick();
                }


                this.matrix.getValues(this.matrixValues);
                if (this.drawable == null) {
                    this.touchMode = 0;
                    return true;
                } else {
                    // Passing 0 makes the helpers only correct position, recentring a small image
                    // or pulling edges back that a pinch left inside the view.
                    float dx = fixTranslationX(0.0F, this.drawable.getIntrinsicWidth());
                    float dy = fixTranslationY(0.0F, this.drawable.getIntrinsicHeight());
                    this.matrix.postTranslate(dx, dy);
                    invalidate();

                    this.touchMode = 0;
                }
                break;
        }

        return true;
    }

    public void reset() {
        // Clearing the matrix lets the next draw fit the image to the view again.
        this.matrix.reset();
        this.needsLayout = true;
        invalidate();
    }

    // Long press: show the context menu
    public void run() {
        // Storing the result makes the next up event skip performClick when the menu was shown.
        this.longPressed = super.showContextMenu();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(bitmap));
    }

    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Kept separately because onDraw draws this drawable itself through the matrix.
        this.drawable = drawable;
        this.needsLayout = true;
        // The super constructor may call this before initView() has run
        if (this.matrix != null) {
            this.matrix.reset();
        }
        invalidate();
    }
}
