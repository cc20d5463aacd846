/*
 * Builds a two-button dialog from game_dialog_layout_hint and tells the listener given at build
 * time which button was pressed.
 */
package com.briteto.roamtool.dialog;

import android.app.Activity;
import android.view.View;

import com.miretix.dialog.ViewDialog;
import com.briteto.roamtool.R;

/**
 * Offers to leave or save a layout with unsaved changes.
 */
public class CustomLayoutHintDialog extends ViewDialog {

    private CustomLayoutHintDialog(Activity activity, View view, OnCustomLayoutHintListener listener) {
        super(activity, view);
        // The dialog is cancelled first, so it is gone before the listener acts. The listener is
        // called without a null check, so build needs a non-null one.
        view.findViewById(R.id.game_tv_hint_exit).setOnClickListener(v -> {
            cancel();
            listener.onExit();
        });
        view.findViewById(R.id.game_tv_hint_save).setOnClickListener(v -> {
            cancel();
            listener.onSave();
        });
    }

    public static CustomLayoutHintDialog build(Activity activity, OnCustomLayoutHintListener listener) {
        View view = View.inflate(activity, R.layout.game_dialog_layout_hint, null);
        return new CustomLayoutHintDialog(activity, view, listener);
    }

    public interface OnCustomLayoutHintListener {
        void onExit();

        void onSave();
    }
}
