/*
 * Shows an update prompt with the new version's notes and two buttons, then hands the download to
 * a progress dialog. create builds the dialog; when no layout id is given it picks a landscape or
 * portrait layout by resource name, and it finds the content, cancel and confirm views by name in
 * the inflated tree. The six-argument show opens the prompt only when the installed version is
 * lower, and stores the force flag, download URL and checksum that onClick reads later. Confirm
 * passes the URL and checksum to the progress dialog this object owns. Cancel either ends the
 * process or closes the prompt.
 */
package com.miretix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miretix.library.R;
import com.miretix.util.ScreenUtil;

/**
 * Neither the back key nor a touch outside closes it (see init), so the two buttons are the only
 * way out.
 */
public class AppUpdateDialog extends Dialog implements View.OnClickListener {
    /**
     * Used only to read the localized button labels in show; when it is null the literal fallback
     * labels stay.
     */
    private Context mcontext;

    /**
     * Built once in the constructor and reused on every confirm click.
     */
    private final AppUpdateProgressDialog appUpdateProgressDialog;

    private final TextView tvUpdateContent;
    private final TextView tvCancel;

    /**
     * Found by resource name at construction; onClick compares the clicked view's id against these
     * two.
     */
    private final int cancelId;
    private final int confirmId;

    /**
     * Written by the six-argument show and read in onClick: true makes cancel end the process and
     * keeps the prompt open beneath the progress dialog.
     */
    private boolean isForce;
    private String downloadUrl,md5;

    private AppUpdateDialog(Context context, int layoutResId, int progressLayoutResId) {
        super(context);
        mcontext = context;

        // Zero means the caller gave no layout, so one is looked up by name for the orientation in
        // effect at construction.
        if (layoutResId == 0) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //  横屏
                layoutResId = context.getResources().getIdentifier("dialog_app_update_miretix_land", "layout", context.getPackageName());
            } else {
                //  竖屏
                layoutResId = context.getResources().getIdentifier("dialog_app_update_miretix_port", "layout", context.getPackageName());
            }
        }

        View root = View.inflate(context, layoutResId, null);
        // init installs the view and sizes the window before any child view is looked up.
        init(root);
        int tvUpdateContentId = context.getResources().getIdentifier("tv_update_content", "id", context.getPackageName());
        cancelId = context.getResources().getIdentifier("tv_cancel", "id", context.getPackageName());
        confirmId = context.getResources().getIdentifier("tv_confirm", "id", context.getPackageName());

        tvUpdateContent = root.findViewById(tvUpdateContentId);

        tvCancel = root.findViewById(cancelId);

        tvCancel.setOnClickListener(this);
        root.findViewById(confirmId).setOnClickListener(this);

        appUpdateProgressDialog = AppUpdateProgressDialog.create(context, progressLayoutResId);
    }

   public TextView getTvUpdateContent(){
        return tvUpdateContent;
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

    /**
     * Opens only when version is below newApkVersion, for example 3 and 4; with 4 and 4 nothing is
     * shown, though md5 is still stored.
     */
    public void show(boolean isForce, int version, int newApkVersion,String updateContent, String downloadUrl,String md5) {
        this.md5 = md5;
        if (version < newApkVersion) {
            // Guarded by isShowing, so a repeat call while the prompt is open only refreshes the
            // labels and text.
            this.show();
            /**
             * 是否是强制更新
             */
            this.isForce = isForce;
            this.downloadUrl = downloadUrl;
            String cancel = "退出APP";
            String sometime = "稍后更新";
            if(mcontext != null) {
                cancel = mcontext.getResources().getString(R.string.text_93);
                sometime = mcontext.getResources().getString(R.string.text_94);
            }
            // A forced update labels the cancel button with the exit text; otherwise it gets the
            // update-later text.
            tvCancel.setText(this.isForce ? cancel : sometime);
            tvUpdateContent.setText(updateContent);
            tvUpdateContent.setTag(R.id.tag_first, null);
        }
    }


    public static AppUpdateDialog create(Context context, int layoutResId, int progressLayoutResId) {
        return new AppUpdateDialog(context, layoutResId, progressLayoutResId);
    }

    private void init(View root) {
        this.setContentView(root);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The window is the display width minus 30 dp, as converted by ScreenUtil.dip2px, and is
        // centered.
        layoutParams.width = displayMetrics.widthPixels - ScreenUtil.dip2px(this.getContext(), 30);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == cancelId){
            if(isForce){
                // Declining a forced update ends the whole process through System.exit instead of
                // closing the dialog.
                System.exit(0);
            }else {
                this.cancel();
            }
        }else if(id == confirmId){
            // The prompt is hidden before the progress dialog shows and the download starts. A forced
            // prompt stays beneath it, so a failed download leaves only update or exit again.
            if (!isForce) {
                this.cancel();
            }
            // URL and checksum come from the last six-argument show; before any such call both
            // fields are null.
            appUpdateProgressDialog.show(downloadUrl, md5);
        }
    }
}
