/*
 * Turns raw touch events into clamped screen positions for the first and second pointer and passes
 * them to subclass callbacks. It tracks each pointer's absolute position, its offset from where
 * the gesture started, and its movement since the previous event. isTouchSlideMode chooses between
 * two rules. In slide mode, drags add to a base position that carries over from one gesture to the
 * next. Otherwise the first pointer's reported position follows the finger directly. All state is
 * kept in fields between calls, so one instance serves one view. Once the first finger lifts while
 * another stays down, later events are rewritten as ACTION_UP for onSingleFinger.
 */
package com.miretix.myinterface;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnMultiTouchEvent implements View.OnTouchListener {

    private float startX = 0.0f;
    private float startY = 0.0f;
    private float deltaX, deltaY;
    private float baseX, baseY;
    private float curX, curY;

    private float prevX = 0.0f;
    private float prevY = 0.0f;
    private float moveX, moveY;

    private float doubleStartX = 0.0f;
    private float doubleStartY = 0.0f;
    private float doubleDeltaX, doubleDeltaY;
    private float doubleBaseX, doubleBaseY;
    private float doubleX, doubleY;

    private float doublePrevX = 0.0f;
    private float doublePrevY = 0.0f;
    private float doubleMoveX, doubleMoveY;

    private boolean cancelled;
    private boolean twoFingerActive;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        // getAction() is compared unmasked, so pointer-down and pointer-up events never match. The
        // pressed state follows only the first touch and the final release.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_UP)
            view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);

        // Check touchWidget is working in TouchSlide mode
        if (isTouchSlideMode()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX(0);
                    startY = event.getY(0);
                    prevX = startX;
                    prevY = startY;
                    break;

                case MotionEvent.ACTION_UP:
                    // The base takes the current position, so the next drag continues from where
                    // this one ended. For example, a base of 100 plus a 50-pixel drag leaves curX
                    // at 150, and the next gesture starts from 150.
                    baseX = curX;
                    baseY = curY;
                    // prev is reset to 0 here and set again from the next touch-down point.
                    prevX = 0.0f;
                    prevY = 0.0f;
                    cancelled = false;
                    break;

                case MotionEvent.ACTION_MOVE: {

                    DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();

                    // Second-pointer values are updated only when exactly two pointers are down
                    // and the second pointer's id sits at index 1.
                    if (event.getPointerCount() == 2
                            && event.findPointerIndex(event.getPointerId(1)) == 1) {

                        float x = event.getX(1);
                        float y = event.getY(1);

                        // The delta is start minus x, and it is subtracted from the base, so
                        // doubleX equals base + (x - start). For example, start 200 and x 260 give
                        // doubleDeltaX -60 and doubleX = base + 60. The reported delta has the
                        // opposite sign to deltaX.
                        doubleDeltaX = doubleStartX - x;
                        doubleDeltaY = doubleStartY - y;

                        doubleX = doubleBaseX - doubleDeltaX;
                        // The position is clamped to the range 0 to widthPixels. The next clamp
                        // does the same for the height.
                        doubleX = doubleX <= 0 ? 0 : (doubleX >= displayMetrics.widthPixels ? displayMetrics.widthPixels : doubleX);

                        doubleY = doubleBaseY - doubleDeltaY;
                        doubleY = doubleY <= 0 ? 0 : (doubleY >= displayMetrics.heightPixels ? displayMetrics.heightPixels : doubleY );

                        doubleMoveX = x - doublePrevX;
                        doubleMoveY = y - doublePrevY;
                        doublePrevX = x;
                        doublePrevY = y;
                    }

                    float x = event.getX(0);
                    float y = event.getY(0);

                    deltaX = x - startX;
                    deltaY = y - startY;

                    // For example, base 300, start 100 and x 80 give a delta of -20 and curX 280.
                    curX = baseX + deltaX;
                    curX = curX <= 0 ? 0 : (curX >= displayMetrics.widthPixels ? displayMetrics.widthPixels : curX);;

                    curY = baseY + deltaY;
                    curY = curY <= 0 ? 0 : (curY >= displayMetrics.heightPixels ? displayMetrics.heightPixels : curY);;

                    moveX = x - prevX;
                    moveY = y - prevY;
                    prevX = x;
                    prevY = y;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    doubleStartX = event.getX(1);
                    doubleStartY = event.getY(1);
                    doublePrevX = doubleStartX;
                    doublePrevY = doubleStartY;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    doubleBaseX = doubleX;
                    doubleBaseY = doubleY;
                    doublePrevX = 0.0f;
                    doublePrevY = 0.0f;
                    break;
            }
        } else {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX(0);
                    startY = event.getY(0);
                    // In this mode the delta is the distance from the previous base to the new
                    // touch point.
                    deltaX = startX - baseX;
                    deltaY = startY - baseY;
                    prevX = startX;
                    prevY = startY;
                    break;

                case MotionEvent.ACTION_UP:
                    // twoFingerActive is set on every MOVE, whatever the pointer count. A tap with
                    // no movement sets the base to the touch-down point; otherwise the base is the
                    // last moved-to position.
                    if (!twoFingerActive) {
                        baseX = startX;
                        baseY = startY;
                    } else {

                        baseX = curX;
                        baseY = curY;
                    }
                    prevX = 0.0f;
                    prevY = 0.0f;

                    twoFingerActive = false;
                    cancelled = false;
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (event.getPointerCount() == 2
                            && event.findPointerIndex(event.getPointerId(1)) == 1) {
                        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();

                        float x = event.getX(1);
                        float y = event.getY(1);

                        doubleDeltaX = x - doubleStartX;
                        doubleDeltaY = y - doubleStartY;

                        doubleX = doubleBaseX + doubleDeltaX;
                        doubleX = doubleX <= 0 ? 0 : (doubleX >= displayMetrics.widthPixels ? displayMetrics.widthPixels : doubleX);

                        doubleY = doubleBaseY + doubleDeltaY;
                        doubleY = doubleY <= 0 ? 0 : (doubleY >= displayMetrics.heightPixels ? displayMetrics.heightPixels : doubleY);

                        doubleMoveX = x - doublePrevX;
                        doubleMoveY = y - doublePrevY;
                        doublePrevX = x;
                        doublePrevY = y;
                    }

                    // This flag is set for one-pointer moves too, so it records that any MOVE
                    // happened in this gesture.
                    twoFingerActive = true;

                    startX = event.getX(0);
                    startY = event.getY(0);
                    deltaX = startX - baseX;
                    deltaY = startY - baseY;
                    // Both the current position and the base jump to the finger. The reported x,y
                    // is therefore the absolute finger position, and deltaX, computed just above,
                    // is the step from the previous event.
                    curX = baseX = startX;
                    curY = baseY = startY;

                    // moveX equals deltaX here.
                    moveX = startX - prevX;
                    moveY = startY - prevY;
                    prevX = startX;
                    prevY = startY;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    doubleStartX = event.getX(1);
                    doubleStartY = event.getY(1);
                    doublePrevX = doubleStartX;
                    doublePrevY = doubleStartY;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // A second pointer that lifts without any MOVE keeps its start point as its
                    // base.
                    if (!twoFingerActive) {

                        doubleBaseX = doubleStartX;
                        doubleBaseY = doubleStartY;
                    } else {

                        doubleBaseX = doubleX;
                        doubleBaseY = doubleY;
                    }
                    doublePrevX = 0.0f;
                    doublePrevY = 0.0f;

                    // Clearing the flag here also affects the following ACTION_UP, which then sets
                    // the base from startX and startY.
                    twoFingerActive = false;
                    break;

            }
        }

        // The unmasked action equals ACTION_POINTER_UP only when the lifted pointer is at index 0,
        // that is, when the first finger leaves while another remains. cancelled stays set until
        // the next ACTION_UP in slide mode, or the final ACTION_UP in the other mode.
        if ((event.getAction() == MotionEvent.ACTION_POINTER_UP)
                && ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0) {

            cancelled = true;
        }

        if (!cancelled) {

            if (event.getPointerCount() == 2
                    && event.findPointerIndex(event.getPointerId(1)) == 1) {

                // onDoubleFinger runs before onSingleFinger on the same event, and only while
                // exactly two pointers are down.
                onDoubleFinger(view, event, doubleX, doubleY,
                        doubleDeltaX, doubleDeltaY, doubleMoveX, doubleMoveY);
            }

            onSingleFinger(view, event, curX, curY, deltaX, deltaY, moveX, moveY);
        } else {

            // This changes the caller's event object itself, so both onSingleFinger and any later
            // handler of this event see ACTION_UP.
            event.setAction(MotionEvent.ACTION_UP);
            onSingleFinger(view, event, curX, curY, deltaX, deltaY, moveX, moveY);
        }

        // The event is always consumed, so listeners beneath this view never receive it.
        return true;
    }

    /**
     * This is read on every event, so switching modes in the middle of a gesture mixes the two
     * update rules on the same stored state.
     */
    public abstract boolean isTouchSlideMode();

    /**
     * x,y is the first pointer's position clamped to the display, dx,dy is its offset under the
     * current mode's rule, and mx,my is its change since the previous event.
     */
    public abstract void onSingleFinger(View view, MotionEvent event,
                                        float x, float y, float dx, float dy,
                                        float mx, float my);

    public abstract void onDoubleFinger(View view, MotionEvent event,
                                        float x, float y, float dx, float dy,
                                        float mx, float my);
}
