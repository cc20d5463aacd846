/*
 * Wraps an arbitrary view in a Dialog with a transparent window background and offers chainable
 * sizing and placement helpers. Those helpers write into the window's layout attributes.
 * initContentView briefly shows and cancels the dialog so the window exists, then stores the
 * window and its attributes in fields that every helper depends on. show caps the height at the
 * limit set by setBothSideSpace, unless a fixed-size helper was used last. It calls the platform
 * show only when the dialog is not already showing.
 */
package com.miretix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 此类的主要作用是将view与Dialog结合，并提供一定的扩展方法。
 *
 */
public class ViewDialog extends Dialog {

    /**
     * Shared by all helpers; each change is pushed back to the window with setAttributes.
     */
    protected WindowManager.LayoutParams attributes;
    protected Window window;
    /**
     * True only during the show and cancel inside initContentView; show skips its size work then
     * because window is not yet stored.
     */
    private boolean initializing;
    /**
     * Set by setFit, setFixed and setFixedBothSideSpace and cleared by setBothSideSpace; while
     * true, show leaves the height alone.
     */
    private boolean fixedSize;
    /**
     * 0 means no limit; only setBothSideSpace sets it.
     */
    private int maxHeight = 0;

    public ViewDialog(Context context, View view) {
        this(context);
        initContentView(view);
    }

    protected ViewDialog(Context context) {
        super(context);
    }

    @Override
    public void cancel() {
        // Guarding on isShowing makes repeated or late cancels, such as from a delayed timer, do
        // nothing.
        if (isShowing()) super.cancel();
    }

    protected int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: density 1.5 and 13 dp give
        // 19.5 + 0.5 = 20 px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    protected void initContentView(View view) {
        initializing = true;
        // Showing and cancelling forces the platform to create the window; the flag keeps show
        // from touching the still-null window field.
        show();
        cancel();// get window
        initializing = false;

        window = getWindow();
        assert window != null;
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.setContentView(view);
        attributes = window.getAttributes();
    }

    public boolean isInit() {
        return initializing;
    }

    public ViewDialog setBg() {
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return this;
    }

    public ViewDialog setBgTransparent() {
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return this;
    }

    /**
     * 设置宽度与最大高度相对屏幕的留白
     *
     * @param w width in pixels
     * @param h height in pixels
     * @return "Builder"
     */
    public ViewDialog setBothSideSpace(int w, int h) {
        fixedSize = false;
        DisplayMetrics outMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Example: on a 1080x1920 screen, w 100 and h 200 give width 980 and maxHeight 1720.
        // Height itself is not set here; show clamps it later.
        maxHeight = outMetrics.heightPixels - h;
        attributes.width = outMetrics.widthPixels - w;
        window.setAttributes(attributes);
        return this;
    }

    /**
     * 宽度以屏幕短边为准
     *
     * @param w width in pixels
     * @return "Builder"
     */
    public ViewDialog setFit(int w) {
        fixedSize = true;
        DisplayMetrics outMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Uses the shorter screen side, so the width is the same in portrait and landscape:
        // 1080x1920 with w 40 gives 1040.
        attributes.width = Math.min(outMetrics.widthPixels, outMetrics.heightPixels) - w;
        window.setAttributes(attributes);
        return this;
    }

    /**
     * 设置大小
     *
     * @param w width in pixels
     * @return "Builder"
     */
    public ViewDialog setFixed(int w) {
        fixedSize = true;
        DisplayMetrics outMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Height becomes the full screen height, and w is added to the screen width.
        attributes.height = outMetrics.heightPixels;
        attributes.width = outMetrics.widthPixels + w;
        window.setAttributes(attributes);
        return this;
    }

    /**
     * 设置宽度与高度相对屏幕的留白
     *
     * @param w width in pixels
     * @param h height in pixels
     * @return "Builder"
     */
    public ViewDialog setFixedBothSideSpace(int w, int h) {
        fixedSize = true;
        DisplayMetrics outMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        attributes.height = outMetrics.heightPixels - h;
        attributes.width = outMetrics.widthPixels - w;
        window.setAttributes(attributes);
        return this;
    }

    /**
     * @param gravity 指定位置
     * @return
     * @see android.view.Gravity
     */
    public ViewDialog setGravity(int gravity) {
        attributes.gravity = gravity;
        window.setAttributes(attributes);
        return this;
    }

    /**
     * 设置宽度为最大
     *
     * @return "Builder"
     */
    public ViewDialog setMaxWidth() {
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics outMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        attributes.width = outMetrics.widthPixels;
        window.setAttributes(attributes);
        return this;
    }

    @Override
    public void show() {
        // 避免window为NULL
        if (!initializing && !fixedSize) {
            // 设置高度最大值以免整体高度超出屏幕
            DisplayMetrics outMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            // Only a stored height above maxHeight is clamped; negative layout constants such as
            // WRAP_CONTENT pass through unchanged.
            if (maxHeight > 0 && attributes.height > maxHeight) attributes.height = maxHeight;
            window.setAttributes(attributes);
        }
        try {
            // Exceptions from the platform show are printed and swallowed, so a failed show leaves
            // the dialog hidden without telling the caller.
            if (!isShowing()) super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
