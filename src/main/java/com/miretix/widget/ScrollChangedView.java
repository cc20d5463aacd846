/*
 * Reports scroll offsets together with the direction of the finger. dispatchTouchEvent records the
 * touch phase or direction in scrollDirection before passing the event on. onScrollChanged then
 * forwards that last recorded value with the new and old vertical offsets to the listener.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * desc   : 滑动监听判断上下滑动的ScrollView
 */
public class ScrollChangedView extends ScrollView {

  public interface OnScrollViewListener {
    /**
     * direction is one of the four constants below; totalY and lastY are the new and previous
     * vertical scroll offsets.
     */
    void onScrollChanged(int direction, int totalY, int lastY);
  }

  /**
   * 上滑。
   */
  public static final int SCOLL_UP = 0x01;
  /**
   * 下滑。
   */
  public static final int SCOLL_DOWN = 0x02;
  /**
   * ACTION_DOWN 起始。
   */
  public static final int ACTION_DOWN = 0x03;
  /**
   * ACTION_UP 结束。
   */
  public static final int ACTION_UP = 0x04;
  /**
   * 按下时与移动时的触摸Y坐标。
   */
  private float lastTouchY, currentTouchY;
  /**
   * 当前滑动状态。
   */
  private int scrollDirection = 0;
  /**
   * 滑动Y监听器。
   */
  private OnScrollViewListener scrollListener;

  public ScrollChangedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollChangedView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollChangedView(Context context) {
    super(context);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lastTouchY = ev.getY();
        scrollDirection = ACTION_DOWN;
        break;
      case MotionEvent.ACTION_UP:
        scrollDirection = ACTION_UP;
        break;
      case MotionEvent.ACTION_MOVE:
        currentTouchY = ev.getY();
        // Compared with the position at ACTION_DOWN rather than the previous move, so the
        // direction is relative to the first touch; equal values keep the previous direction.
        if (lastTouchY < currentTouchY) scrollDirection = SCOLL_DOWN;
        if (lastTouchY > currentTouchY) scrollDirection = SCOLL_UP;
        break;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    super.onScrollChanged(x, y, oldx, oldy);
    // Scrolling that continues after the finger lifts, such as a fling, is reported with ACTION_UP
    // as its direction.
    if (scrollListener != null) scrollListener.onScrollChanged(scrollDirection, y, oldy);
  }

  public void setOnScrollViewListener(OnScrollViewListener scrollListener) {
    this.scrollListener = scrollListener;
  }
}
