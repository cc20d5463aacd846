/*
 * Shows toasts whose view is a newly built white TextView on a rounded dark background. The last
 * Context, Toast and TextView stay in static fields, so cancel() and update() act on the most
 * recent one. A static block finds Toast's private mTN field and its mHandler by reflection.
 * wrapHandler replaces that handler with a SafeHandler that forwards messages to the original but
 * catches any exception thrown while dispatching them.
 */
package com.miretix.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public final class ToastUtil {
    private static Context context;
    private static TextView textView;
    private static Toast toast;

    /**
     * apply try-catch method
     */
    private static Field tnField;
    private static Field handlerField;

    static {
        try {
            // If the lookup fails, both fields stay null. wrapHandler then fails inside its own
            // catch, and the toast is still shown.
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            handlerField = tnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SafeHandler extends Handler {
        private Handler target;

        SafeHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Handler.dispatchMessage calls handleMessage when the message has no callback.
                // That call reaches the wrapped handler, and anything it throws stops here.
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }

    /**
     * 消息提示，短时间出现的消息,经过时间 (Toast.LENGTH_SHORT ≈ 2000ms)
     */
    public static void Toast(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static void Toast(Context ctx, String msg, int duration) {
        show(ctx, msg, duration);
    }

    private static void show(Context ctx, String msg, int duration) {
        context = ctx;
        GradientDrawable drawable = new GradientDrawable(); // 绘制圆角矩形背景
        drawable.setColor(Color.parseColor("#ad000000"));
        drawable.setCornerRadius(9); // 设置圆角程度
        toast = new Toast(context);
        textView = new TextView(context);
        textView.setPadding(50, 20, 50, 20); //设置内边距
        textView.setTextSize(14);
        textView.setTextColor(Color.WHITE);
        textView.setBackground(drawable);
        textView.setText(msg); //文字提示

        // The toast sits at the bottom, lifted 120 px.
        toast.setGravity(Gravity.BOTTOM, 0, 120); //设置大致位置为底部上120处
        toast.setView(textView); // 设置显示的View
        toast.setDuration(duration);  //设置提示时间
        toast.show();
    }

    /**
     * 消息提示.长时间出现的消息,经过时间 (会显示Toast.LENGTH_LONG ≈ 3500ms)
     */
    public static void ToastLong(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_LONG);

    }

    private static void wrapHandler(Toast toast) {
        try {
            Object tn = tnField.get(toast);
            Handler h = (Handler) handlerField.get(tn);
            // Each call wraps the current handler again, so repeated updates nest SafeHandlers.
            handlerField.set(tn, new SafeHandler(h));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * update the toast text and show it again
     */
    public static void update(String msg) {
        // This needs an earlier show call, because textView and toast are null until then.
        textView.setText(msg);
        wrapHandler(toast);
        toast.show();
    }
}
