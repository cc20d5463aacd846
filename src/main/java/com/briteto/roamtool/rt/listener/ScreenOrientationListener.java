package com.briteto.roamtool.rt.listener;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the device angle from the sensor, rounded to the nearest of 0, 90, 180 and 270, and -1
 * while the device lies flat. A callback comes only when the rounded value changes.
 */
public class ScreenOrientationListener extends OrientationEventListener {

    private OnOrientationChangedListener onOrientationChangedListener;
    private int lastOrientation = -2;

    public ScreenOrientationListener(Context context) {
        super(context);
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener onOrientationChangedListener) {
        this.onOrientationChangedListener = onOrientationChangedListener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int rounded = orientation == ORIENTATION_UNKNOWN ? -1 : ((orientation + 45) / 90 % 4) * 90;
        if (rounded == lastOrientation) return;
        lastOrientation = rounded;
        if (onOrientationChangedListener != null) {
            onOrientationChangedListener.onOrientationChanged(rounded);
        }
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(int orientation);
    }
}
