/*
 * Shows one image from a URL in a ZoomImageView inside a full-screen dialog with a black
 * background, and the dialog appears as soon as it is built. The constructor stores the context
 * and URL, then setupWindow shows the dialog and replaces its content with the layout from
 * buildLayout. Glide loads the image while a centered ProgressBar is visible, and the bar is
 * hidden once the load succeeds, fails or is cleared. A tap anywhere on the layout cancels the
 * dialog.
 */
package com.miretix.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.miretix.library.R;
import com.miretix.util.BitmapUtil;
import com.miretix.util.HolderUtil;
import com.miretix.widget.ZoomImageView;

public class ImageLookDialog extends AlertDialog {
    private Context context;


    private String imageUrl;

    public ImageLookDialog(Context context, String url) {
        super(context);
        this.context = context;
        imageUrl = url;
        setupWindow();
    }

    private FrameLayout buildLayout() {
        FrameLayout layout = new FrameLayout(context);
        final ZoomImageView imageView = new ZoomImageView(context);
        imageView.setAdjustViewBounds(true);
        final ProgressBar progressBar = new ProgressBar(context);
        layout.addView(imageView);
        layout.addView(progressBar);
        HolderUtil.setLayoutParams(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        HolderUtil.setLayoutParams(imageView, ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER);
        HolderUtil.setLayoutParams(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER);
        // setResource is left empty so ImageViewTarget never sets the drawable itself;
        // onResourceReady converts it to a Bitmap and sets that on the view instead.
        Glide.with(context).load(imageUrl).fitCenter().into(new ImageViewTarget<Drawable>(imageView) {

            @Override
            protected void setResource(@Nullable Drawable resource) {
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                super.onLoadCleared(placeholder);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                progressBar.setVisibility(View.GONE);
                Bitmap bitmap = BitmapUtil.drawableToBitmap(resource);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // On failure only the spinner is hidden; the image area stays empty and a tap
                // still closes the dialog.
                progressBar.setVisibility(View.GONE);

            }
        });
        // The layout fills the window, so a tap anywhere, including on the image, cancels the
        // dialog.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageLookDialog.this.cancel();
            }
        });
        return layout;
    }

    private void setupWindow() {
        // show runs first so that the dialog's own content is created before window.setContentView
        // replaces it with the image layout.
        show();
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        assert window != null;
        window.setContentView(buildLayout());
        window.setBackgroundDrawableResource(android.R.color.black);
        window.setWindowAnimations(R.style.enterScaleAndExitScale);
        WindowManager.LayoutParams params = window.getAttributes();
        // The window is set to the full display size in pixels, which makes the black background
        // cover the screen.
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        params.height = context.getResources().getDisplayMetrics().heightPixels;
        window.setAttributes(params);
    }

}
