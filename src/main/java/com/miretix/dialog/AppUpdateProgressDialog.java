/*
 * Shows download progress for an update and starts that download through UpdateUtil. create builds
 * the dialog with the caller's layout or, for id zero, a landscape or portrait layout found by
 * name, and it finds a progress bar and a text view in that layout. show(url, md5) opens the
 * dialog, passes a listener to UpdateUtil and then calls downloadApk. The listener turns progress
 * strings such as "42%" into text and bar updates on the UI thread. It closes the dialog on
 * success; on error it closes it and shows a toast.
 */
package com.miretix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretix.library.R;
import com.miretix.util.ScreenUtil;
import com.miretix.util.ToastUtil;
import com.miretix.util.UpdateUtil;

import java.io.File;

/**
 * Package-private, so only code in this package, such as AppUpdateDialog, can create it.
 */
class AppUpdateProgressDialog extends AlertDialog {
    /**加载更新进度*/
    private final TextView tvLoadAppProgress;
    /**加载更新进度图*/
    private final ProgressBar pbLoadApp;
    private AppUpdateProgressDialog(Context context, int layoutResId) {
        super(context);

        if (layoutResId == 0) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //  横屏
                layoutResId = context.getResources().getIdentifier("dialog_app_update_progress_miretix_land", "layout", context.getPackageName());
            } else {
                //  竖屏
                layoutResId = context.getResources().getIdentifier("dialog_app_update_progress_miretix_port", "layout", context.getPackageName());
            }
        }

        View root = View.inflate(context, layoutResId, null);
        init(root);
        int pbLoadAppId = context.getResources().getIdentifier("pb_load_app", "id", context.getPackageName());
        int tvLoadAppProgressId = context.getResources().getIdentifier("tv_load_app_progress", "id", context.getPackageName());
        pbLoadApp = root.findViewById(pbLoadAppId);
        tvLoadAppProgress = root.findViewById(tvLoadAppProgressId);

        // A maximum of 100 matches the percent value parsed in onLoading, so "42%" fills the bar
        // to 42 of 100.
        pbLoadApp.setMax(100);
    }

    @Override
    public void show() {
        if(!this.isShowing()){
            super.show();
        }
    }

    @Override
    public void cancel() {
        if(this.isShowing()){
            super.cancel();
        }
    }

    public void show(String downloadUrl,String md5) {
        // A repeat call while the dialog is open does not reopen it, but still registers a new
        // listener and calls downloadApk again.
        this.show();
        UpdateUtil.setOnUpdateProgress(new UpdateUtil.OnUpdateProgress() {
            @Override
            public void onSuccess(File apkFile) {
                AppUpdateProgressDialog.this.cancel();
            }

            @Override
            public void onLoading(final String progress) {
                // Posting to the text view runs the update on that view's UI thread, whichever
                // thread delivers the callback.
                tvLoadAppProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadAppProgress.setText(progress);
                        // Parses the text before the first percent sign, so "42%" gives 42.
                        int loading = Integer.parseInt(progress.substring(0, progress.indexOf("%")));
                        pbLoadApp.setProgress(loading);
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed download closes the progress dialog and shows a toast; any forced
                // prompt underneath stays open.
                AppUpdateProgressDialog.this.cancel();
                ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_95));
            }
        });
        UpdateUtil.downloadApk(getContext(), downloadUrl, md5);
    }

    public static AppUpdateProgressDialog create(Context context, int layoutResId) {
        return new AppUpdateProgressDialog(context, layoutResId);
    }

    private void init(View root) {
        // Showing the dialog once runs the AlertDialog's creation, which installs its own layout.
        // Closing it and then calling setContentView lets the custom view replace that layout,
        // rather than be replaced by it on the first real show.
        this.show();
        this.cancel();
        this.setContentView(root);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The width is the display width minus 30 dp, as converted by ScreenUtil.dip2px, the same
        // sizing the update prompt uses.
        layoutParams.width = displayMetrics.widthPixels - ScreenUtil.dip2px(this.getContext(), 30);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }
}
