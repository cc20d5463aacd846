/*
 * Turns mouse input on a view into click codes and motion callbacks for one
 * OnPhysicsMouseListener. setListener installs hover, touch and generic-motion listeners. Hover
 * moves report motion, and the BUTTON_BACK state reports as right-button press and release. Touch
 * down and up with the primary or tertiary button report left or middle clicks, and scroll events
 * report wheel direction. buttonState, lastX and lastY are shared by all three inner listeners and
 * by dispatchGenericMotionEvent. Below API 24, relative movement is therefore measured from
 * whichever path last saw a position. Events whose first pointer is not a mouse are returned
 * unhandled.
 */
package com.miretix.myinterface;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.miretix.util.LogUtil;

public class PhysicsMouseListener {
    /**
     * These codes are passed to onMouseClick. Each button has a press code and a release code, and
     * the wheel has one code per direction.
     */
    public static final int CLICK_TYPE_LEFT_DOWN = 0x1001;
    public static final int CLICK_TYPE_LEFT_UP = 0x1002;
    public static final int CLICK_TYPE_RIGHT_DOWN = 0x1003;
    public static final int CLICK_TYPE_RIGHT_UP = 0x1004;
    public static final int CLICK_TYPE_MIDDLE_DOWN = 0x1005;
    public static final int CLICK_TYPE_MIDDLE_UP = 0x1006;
    public static final int CLICK_TYPE_SCROLL_DOWN = 0x1007;
    public static final int CLICK_TYPE_SCROLL_UP = 0x1008;

    //启用物理鼠标监听
    public void setListener(View view,boolean enable){
        // Disabling clears all three listener slots, including any set on the view by other code.
        if (enable) {
            view.setOnHoverListener(new HoverListener());
            view.setOnTouchListener(new TouchListener());
            view.setOnGenericMotionListener(new GenericMotionListener());
        }else {
            view.setOnHoverListener(null);
            view.setOnTouchListener(null);
            view.setOnGenericMotionListener(null);
        }
    }



    /**
     * Holds the last pressed button, or 0 when none is pressed. Release events are matched against
     * this value rather than the event's own button state.
     */
    private int buttonState;
    private float lastY;
    private float lastX;
    /**
     * Only hover moves and moves are handled. Any other action returns false so the caller can
     * pass the event on.
     */
    public boolean dispatchGenericMotionEvent(View v,MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_MOVE){
            float x = event.getX();
            float y = event.getY();
            float relativeX;
            float relativeY;
            // From API 24 the device's relative axes are read. Older versions subtract the last
            // absolute position, so the first event after creation reports the full x and y as
            // movement.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                relativeX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                relativeY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
            }else{
                relativeX = x - lastX;
                relativeY = y - lastY;
            }
            LogUtil.d("relativeX"+relativeX);
            if (listener!=null){
                LogUtil.d("dispatchGenericMotionEvent + onPhysicsMouseListener");
                listener.onMouseMotion( v,event, x, y, relativeX, relativeY);
            }
            lastX = x;
            lastY = y;
            return true;
        }
        return false;
    }

    private class HoverListener implements View.OnHoverListener {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            //1.鼠标点击
            //2.鼠标移动
            if(event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
                return false;
            }
            if(event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                // Only a button state exactly equal to BUTTON_BACK counts, so combinations of
                // buttons are not treated as a right press. The first hover move without it after
                // a press reports the release. Both branches return before motion is reported for
                // that event.
                int s = event.getButtonState();
                if (s == MotionEvent.BUTTON_BACK && buttonState != MotionEvent.BUTTON_BACK) {
                    buttonState = s;
                    if (listener != null) {
                        listener.onMouseClick(CLICK_TYPE_RIGHT_DOWN);
                    }
                    LogUtil.e("右键按下");
                    return true;
                } else if (s != MotionEvent.BUTTON_BACK && buttonState == MotionEvent.BUTTON_BACK) {
                    buttonState = 0;
                    if (listener != null) {
                        listener.onMouseClick(CLICK_TYPE_RIGHT_UP);
                    }
                    LogUtil.e("右键松开");
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                float relativeX;
                float relativeY;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    relativeX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                    relativeY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
                } else {
                    relativeX = x - lastX;
                    relativeY = y - lastY;
                }
                LogUtil.e(relativeX);
                if (listener != null) {
                    listener.onMouseMotion(v,event, x, y, relativeX, relativeY);
                }
                lastX = x;
                lastY = y;
                return true;
            }else {

               return false;
            }


        }
    }



    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
                return false;
            }
            // Every mouse event returns true below, including unmatched actions, so the view
            // consumes all mouse touch events.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int s = event.getButtonState();
                    // Exact equality again: a press with more than one button held leaves
                    // buttonState unchanged and reports nothing.
                    if (s == MotionEvent.BUTTON_PRIMARY) {
                        buttonState = s;
                        LogUtil.e("左键按下");
                        if (listener != null) {
                            listener.onMouseClick(CLICK_TYPE_LEFT_DOWN);
                        }
                    } else if (s == MotionEvent.BUTTON_TERTIARY) {
                        buttonState = s;
                        LogUtil.e("中键按下");
                        if (listener != null) {
                            listener.onMouseClick(CLICK_TYPE_MIDDLE_DOWN);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    // Which release to report depends only on the stored buttonState, so an
                    // ACTION_UP with no matching press reports nothing.
                    if (buttonState == MotionEvent.BUTTON_PRIMARY) {
                        buttonState = 0;
                        LogUtil.e("左键松开");
                        if (listener != null) {
                            listener.onMouseClick(CLICK_TYPE_LEFT_UP);
                        }
                    } else if (buttonState == MotionEvent.BUTTON_TERTIARY) {
                        buttonState = 0;
                        LogUtil.e("中键松开");
                        if (listener != null) {
                            listener.onMouseClick(CLICK_TYPE_MIDDLE_UP);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    float relativeX;
                    float relativeY;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                        relativeX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                        relativeY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
                    }else{
                        relativeX = x - lastX;
                        relativeY = y - lastY;
                    }
                    LogUtil.e(relativeX);
                    if (listener!=null){
                        listener.onMouseMotion(v, event, x, y,relativeX,relativeY);
                    }

                    lastX = x;
                    lastY = y;
                    break;
            }
            return true;
        }
    }

    private class GenericMotionListener implements View.OnGenericMotionListener {
        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {
            if(event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
                return false;
            }else if(event.getAction() == MotionEvent.ACTION_SCROLL){
                // A positive vertical value reports scroll up. Zero or negative reports scroll
                // down, so a purely horizontal scroll with a vertical value of 0 is reported as
                // SCROLL_DOWN.
                float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if(vscroll > 0){
                    //向上滚动
                    LogUtil.e("滚轮向上");
                    if (listener!=null){
                        listener.onMouseClick(CLICK_TYPE_SCROLL_UP);
                    }
                }else{
                    //向下滚动
                    LogUtil.e("滚轮向下");
                    if (listener!=null){
                        listener.onMouseClick(CLICK_TYPE_SCROLL_DOWN);
                    }
                }
                return true;
            }
            return false;

        }
    }

    /**
     * There is a single listener slot. While it is null, mouse events are still consumed but
     * nothing is reported.
     */
    private OnPhysicsMouseListener listener;
    public void setOnPhysicsMouseListener(OnPhysicsMouseListener listener){
        this.listener = listener;
    }

    public interface OnPhysicsMouseListener {
        /**
         * The boolean results of both callbacks are ignored by this class, so they do not affect
         * whether an event counts as handled.
         */
        boolean onMouseClick(int clickType);
        boolean onMouseMotion(View v,MotionEvent e,float x,float y,float dx,float dy);
    }
}
