package com.briteto.roamtool.rt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the game's render views.
 */
public class GameFrameLayOut extends FrameLayout {

    public GameFrameLayOut(Context context) {
        super(context);
    }

    public GameFrameLayOut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
