/*
 * Inflates dialog_app_loading and passes it to rtLoadingDialog; the private constructor leaves
 * build as the only way to create one.
 */
package com.briteto.roamtool.dialog;

import android.content.Context;
import android.view.View;

import com.briteto.roamtool.R;
import com.briteto.roamtool.rt.dialog.rtLoadingDialog;

/**
 * 加载中对话框(即 rtLoadingDialog)
 */
public class LoadingDialog extends rtLoadingDialog {

    private LoadingDialog(Context context, View view) {
        super(context, view);
    }

    public static LoadingDialog build(Context context) {
        return new LoadingDialog(context, View.inflate(context, R.layout.dialog_app_loading, null));
    }
}
