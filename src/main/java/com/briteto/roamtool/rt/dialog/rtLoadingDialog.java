/*
 * Shows a loading dialog with an animated view and a hint text that touches outside it don't
 * cancel. The animation starts on show and stops on cancel. Both overrides check isShowing first,
 * so repeated show or cancel calls do nothing. Key events go to the hosting activity instead of
 * the dialog.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.miretix.util.LogUtil;
import com.miretix.dialog.ViewDialog;
import com.miretix.widget.CustomLoadingView;
import com.briteto.roamtool.R;

/**
 * 加载中对话框
 */
public class rtLoadingDialog extends ViewDialog {
    private CustomLoadingView clvLoading;
    private TextView tvHint;
    /**
     * Static; build() keeps its inflated view local instead of storing it here.
     */
    private static View view;
    private Activity father;

    protected rtLoadingDialog(Context context, View view) {
        super(context, view);
        // The context must be an Activity; any other context fails this cast.
        father = (Activity) context;
        tvHint = view.findViewById(R.id.tv_hint);
        clvLoading = view.findViewById(R.id.clv_loading);
        setCanceledOnTouchOutside(false);
        setBgTransparent();
    }

    public static rtLoadingDialog build(Context context) {
        View view = View.inflate(context, R.layout.dialog_app_loading, null);
        return new rtLoadingDialog(context, view);
    }

    public void setHint(String str) {
        tvHint.setText(str);
    }

    @Override
    public void cancel() {
        if (isShowing()) {
            if(clvLoading!=null)clvLoading.stop();
            super.cancel();
        }
    }

    @Override
    public void show() {
        try {
            if (!isShowing()) {
                super.show();
                if(clvLoading!=null)clvLoading.start();
            }
        } catch (Exception e) {
            LogUtil.e("========rtLoadingDialog出现异常=======" + e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwarding Back and other keys to the activity bypasses the dialog's own key handling,
        // so Back does not close the dialog by itself.
        return father.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return father.onKeyUp(keyCode, event);
    }
}
