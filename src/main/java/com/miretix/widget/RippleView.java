/*
 * Draws an expanding-ring ripple centred in its own bounds. The constructor attaches the view to
 * the anchor, as a child if the anchor is a ViewGroup or otherwise by repositioning it after the
 * anchor lays out, and builds both paints. setTouchEvent moves the view so its centre sits on the
 * touch point and seeds one ring. onDraw then advances every ring each frame, starts a new ring
 * once the newest has grown past spawnThreshold, and stops and clears everything once four rings
 * exist.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.miretix.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 点击涟漪效果view
 */
public class RippleView extends View {
  private int circleColorRes = R.color.tran_gray_bb, baseRadius = 2, rippleColorRes = R.color.tran_gray_ee, spawnThreshold = 10, expandSpeed = 5, frameDelay = 50;
  private boolean animating, initializing;
  private int centerX, centerY;
  /**
   * Parallel lists: entry i holds the alpha and the extra radius (added to baseRadius) of ring i,
   * so they must always be added to and cleared together.
   */
  private List alphas = new ArrayList(), radii = new ArrayList();
  private Paint circlePaint, ripplePaint;
  private View anchorView;

  public RippleView(Context context, View anchorView) {
    super(context);
    this.anchorView = anchorView;
    initView();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The first onDraw after construction draws nothing and only clears the flag, so the ring
    // seeded in initView is never drawn.
    if (initializing) {
      initializing = false;
    } else {
      //1,periodically update the ripples
      if (animating) {
        for (int i = 0; i < radii.size(); i++) {
          int a = ((Integer) alphas.get(i)), r = ((Integer) radii.get(i));
          ripplePaint.setAlpha(a);
          canvas.drawCircle(centerX, centerY, baseRadius + r, ripplePaint);
          // A ring that is still growing loses 30 alpha per frame, floored at 1 so it stays
          // positive, and grows by expandSpeed; with speed 5 a ring goes 0, 5, 10, 15 while its
          // alpha goes 255, 225, 195, 165.
          if (a > 0 && r < 60) {
            a -= 30;
            alphas.set(i, a > 0 ? a : 1);
            radii.set(i, r + expandSpeed);
          }
        }
        // The newest ring is always last in the list; once its radius exceeds spawnThreshold (15
        // after three frames at speed 5 with threshold 10), a fresh ring starts at radius 0 and
        // full alpha.
        if (((Integer) radii.get(radii.size() - 1)).intValue() > spawnThreshold) {
          radii.add(0);
          alphas.add(255);
        }
        // Four rings end the animation; the final invalidate redraws the view empty because
        // animating is now false.
        if (radii.size() >= 4) {
          alphas.clear();
          radii.clear();
          animating = false;
          postInvalidate();
          return;
        }
        //2,draw the circle of the center
        canvas.drawCircle(centerX, centerY, baseRadius, circlePaint);
        // Schedules the next frame after frameDelay milliseconds, which is what drives the
        // periodic update.
        postInvalidateDelayed(frameDelay);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    centerX = w / 2;
    centerY = h / 2;
  }

  public void setTouchEvent(float x, float y) {
    // Centres the view on the given point; a tap during a running animation only moves the view
    // and leaves the current rings going.
    setX((int) (x - (getWidth() / 2)));
    setY((int) (y - (getHeight() / 2)));
    if (!animating) {
      animating = true;
      alphas.clear();
      radii.clear();
      alphas.add(255);
      radii.add(0);
      postInvalidate();
    }
  }

  private void initView() {
    initializing = true;
    setFocusable(false);
    setFocusableInTouchMode(false);
    setClickable(false);
    //避免被屏幕阅读器获取焦点
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      setScreenReaderFocusable(false);
    }
    if ((anchorView instanceof ViewGroup)) {
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      ((ViewGroup) anchorView).addView(this, params);
    } else {
      anchorView.post(new Runnable() {
        @Override
        public void run() {
          setX(anchorView.getLeft() - anchorView.getWidth() / 2);
          setY(anchorView.getTop() - anchorView.getHeight() / 2);
        }
      });
    }
    //paint for the center circle
    circlePaint = new Paint();
    circlePaint.setColor(ContextCompat.getColor(getContext(), circleColorRes));
    circlePaint.setAntiAlias(true);
    alphas.add(255);
    radii.add(0);
    //paint for the ripple
    ripplePaint = new Paint();
    ripplePaint.setAntiAlias(true);
    ripplePaint.setAlpha(255);
    ripplePaint.setColor(ContextCompat.getColor(getContext(), rippleColorRes));
  }
}
