/*
 * Shows a top-anchored, undimmed dialog that resizes and fades a target view given by the caller.
 * Zoom-out and zoom-in clicks shrink or grow the target by a fixed pixel step within bounds and
 * keep a running step count. The seek bar sets the target's transparency, and both controls report
 * through OnZoomCallback. The target must be set with setView or show before any click or seek-bar
 * change, because both handlers use it directly.
 */
package com.briteto.roamtool.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretix.dialog.ViewDialog;
import com.miretix.util.HolderUtil;
import com.briteto.roamtool.R;

public class SetViewZoomDialog extends ViewDialog implements View.OnClickListener {
    private final TextView tvZoomNum;
    private final SeekBar sbViewAlpha;
    private View view;
    private final DisplayMetrics dm;
    /**
     * Pixels added to or removed from both width and height on each click.
     */
    private int stepLength = 5;
    /**
     * Net count of successful zoom-in clicks minus zoom-out clicks, shown in tvZoomNum and passed
     * to onZoomMultiple.
     */
    private int stepNum = 0;
    private OnZoomCallback onZoomCallback;

    private SetViewZoomDialog(Context ctx, View contentView) {
        super(ctx, contentView);
        tvZoomNum = contentView.findViewById(R.id.tv_zoom_num);
        sbViewAlpha = contentView.findViewById(R.id.sb_view_alpha);
        contentView.findViewById(R.id.tv_zoom_out).setOnClickListener(this);
        contentView.findViewById(R.id.tv_zoom_in).setOnClickListener(this);
        dm = ctx.getResources().getDisplayMetrics();
        setGravity(Gravity.TOP);
        // A dim amount of zero keeps the content behind the dialog fully visible while it is being
        // adjusted.
        window.setDimAmount(0f);
        contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            attributes.height = v.getHeight();
            // Width is 5/12 of the screen, with the integer division done first: 1080 px gives
            // 1080/12 = 90, then 90 * 5 = 450. Height follows the laid-out content, so the window
            // wraps it.
            attributes.width = dm.widthPixels / 12 * 5;
            window.setAttributes(attributes);
        });
        sbViewAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps inversely to opacity: 0 gives alpha 1 (opaque), 30 gives 0.7, and
                // 100 gives 0 (invisible).
                final float alpha = 1 - progress / 100f;
                view.setAlpha(alpha);
                if (onZoomCallback != null) onZoomCallback.onAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public static SetViewZoomDialog build(Context ctx) {
        View contentView = View.inflate(ctx, R.layout.dialog_set_view_zoom, null);
        return new SetViewZoomDialog(ctx, contentView);
    }

    public void setView(View v) {
        this.view = v;
    }

    public void show(View v, OnZoomCallback onZoomCallback) {
        show();
        this.onZoomCallback = onZoomCallback;
        this.view = v;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
        tvZoomNum.setText(String.valueOf(stepNum));
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
        // This is the inverse of the seek-bar mapping, so alpha 0.7 gives progress 30. When the
        // progress value actually changes, onProgressChanged runs, reapplies the alpha and calls
        // onAlpha.
        sbViewAlpha.setProgress((int) ((1 - alpha) * 100));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_zoom_out) {
            final int w = view.getWidth() - stepLength;
            final int h = view.getHeight() - stepLength;
            // Shrinking stops once either side would fall below 30 px. A refused click leaves
            // stepNum unchanged but still refreshes the label and fires the callback.
            if (w >= 30 && h >= 30) {
                HolderUtil.setHolderSize(view, w, h);
                stepNum -= 1;
            }
        } else if (v.getId() == R.id.tv_zoom_in) {
            final int w = view.getWidth() + stepLength;
            final int h = view.getHeight() + stepLength;
            // Growth is capped at the screen size in each dimension separately.
            if (w <= dm.widthPixels && h <= dm.heightPixels) {
                HolderUtil.setHolderSize(view, w, h);
                stepNum += 1;
            }
        }
        tvZoomNum.setText(String.valueOf(stepNum));
        if (onZoomCallback != null) onZoomCallback.onZoomMultiple(stepNum);
    }

    public interface OnZoomCallback {
        void onZoomMultiple(int num);
        void onAlpha(float alpha);
    }
}
