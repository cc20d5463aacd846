/*
 * Builds and posts one ongoing notification with an optional custom RemoteViews layout. setBuilder
 * must run first: it creates the NotificationManager and the builder, and on Android O and later
 * the channel. cancel uses the manager without a check. getRemoteViews then attaches the layout,
 * and showNotify posts or updates the notification under an id that cancel later removes.
 */
package com.miretix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * 通知工具类
 */
public class NotificationUtil {
    /**
     * NotificationManager
     */
    private NotificationManager notificationManager;
    /**
     * NotificationCompat
     */
    private NotificationCompat.Builder builder;
    /**
     * Context
     */
    private Context context;

    /**
     * RemoteViews
     */
    private RemoteViews remoteViews;
    /**
     * 通知布局ID
     */
    private int layoutId;

    /**
     * 构造方法
     */
    public NotificationUtil(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * 取消通知
     */
    public void cancel(int notifyId) {
        notificationManager.cancel(notifyId);
    }

    /**
     * 获取RemoteViews
     */
    public RemoteViews getRemoteViews() {
        // Creates a new RemoteViews on every call and sets it as the builder content only if
        // setBuilder already ran. Changes to the returned views appear after the next showNotify.
        remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        if (builder != null) {
            builder.setContent(remoteViews);
        }

        return remoteViews;
    }

    /**
     * 初始化Builder
     *
     * @param channelName 通知渠道名称
     */
    public void setBuilder(boolean vibrate, boolean sound, CharSequence channelName) {
        // With sound true, defaults becomes sound plus lights, so DEFAULT_VIBRATE is not included
        // even if vibrate is true. The explicit pattern set below still applies.
        int defaults = vibrate ? Notification.DEFAULT_VIBRATE : 0;
        if (sound) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        }

        // The channel id is the package name plus the context class name, so different context
        // classes get different channels.
        String channelId = context.getPackageName() + "." + context.getClass().getName();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context, channelId);
        // 常驻通知
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (sound || vibrate) {
            builder.setDefaults(defaults);
        }

        // 通知图标
        builder.setSmallIcon(context.getApplicationInfo().icon);
        // 自定义震动模式
        if (vibrate) {
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms, vibrate 1000 ms.
            builder.setVibrate(new long[]{0, 1000, 1000, 1000});
        }

        // Channels exist from Android O. This one uses the builder's channel id, so the
        // notification is posted into it with high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void send(int notifyId) {
        showNotify(notifyId);
    }

    /**
     * 更新通知
     */
    public void showNotify(int notifyId) {
        // Does nothing before setBuilder. Reusing a notifyId replaces the notification already
        // shown.
        if (notificationManager != null && builder != null) {
            notificationManager.notify(notifyId, builder.build());
        }
    }
}
