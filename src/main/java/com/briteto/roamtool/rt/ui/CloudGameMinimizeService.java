/*
 * Keeps a cloud game reachable from outside the app. start checks the overlay permission and then
 * launches this service. On API 26 and up, the service becomes a foreground service with an
 * ongoing notification, and it then adds a draggable 60dp floating icon over other apps. Tapping
 * the icon, or the notification, reopens MainActivity with the game mode, scId and ad flag from
 * the start intent, plus showSplash. A static isRunning flag spans onCreate to onDestroy and is
 * read by stop. The service ends through stop or through an EventBus map event holding the key
 * stop_cloud_game_mini_server.
 */
package com.briteto.roamtool.rt.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miretix.util.LogUtil;
import com.lid.lib.LabelImageView;
import com.miretix.util.MainHandler;
import com.miretix.util.ScreenUtil;
import com.miretix.util.ToastUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.roamtool.R;
import com.briteto.roamtool.ui.MainActivity;
import com.briteto.roamtool.utils.AppTopUtils;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 云游戏 最小化服务
 *
 */

public class CloudGameMinimizeService extends Service {


    /**
     * The same id is used on every start, so repeated onStartCommand calls replace the one
     * foreground notification rather than add another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * This is only a suffix: on API 26 and up, buildNotification puts the package name in front of
     * it to form the channel id.
     */
    public static final String CHANNEL_ID = ".mini";
    /**
     * The start intent, kept only below API 26, where no notification intent is built;
     * clickToResume copies its extras when it must rebuild the resume intent.
     */
    private Intent sysIntent;

    //窗口类
    private WindowManager windowManager;
    /**
     * The floating icon. It is non-null only while it is attached to windowManager.
     */
    private LabelImageView labelImageView;
    /**
     * The touch listener changes these params in place and pushes them to the window with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Static so that stop and isServiceWork can read it without an instance. It is true from
     * onCreate until onDestroy or the stop event.
     */
    private static boolean isRunning;

    /**
     * The intent that reopens MainActivity. It is built in buildNotification on API 26 and up, and
     * otherwise rebuilt in clickToResume.
     */
    private Intent resumeActivityIntent;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns false when the overlay permission is missing and the settings screen was opened; no
     * service is started then. On API 26 and up, startForegroundService requires the service to
     * call startForeground soon, which onStartCommand does first.
     */
    public static boolean start(Context context, String gameIcon, JyConfig.START_GAME_MODE startGameMode, int scId, boolean isShowAd) {

        if (checkOverlayPermission(context)) {
            Intent intent = new Intent(context, CloudGameMinimizeService.class);
            intent.putExtra("gameIcon", gameIcon);
            intent.putExtra("start_game_mode", startGameMode);
            intent.putExtra("scId", scId);
            intent.putExtra("showAd", isShowAd);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        }
        return false;
    }


    public static void stop(Context context) {

        // Reads the static isRunning flag, so stopService is called only between onCreate and
        // onDestroy.
        boolean isRunning = isServiceWork(context, CloudGameMinimizeService.class.getName());
        if (isRunning) {
            context.stopService(new Intent(context, CloudGameMinimizeService.class));
        }
    }

    public static boolean isServiceWork(Context mContext, String serviceName) {
        return isRunning;
    }

    /**
     * Returns true when overlays are allowed, below API 23, or when no activity can handle the
     * overlay settings intent. It returns false only after showing the toast and opening that
     * settings screen.
     */
    public static boolean checkOverlayPermission(Context context) {
        LogUtil.e("checkOverlayPermission ====" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                //开启权限请求界面请求权限
                ToastUtil.Toast(context, context.getResources().getString(R.string.text_36));
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                // Checking for a handler first keeps startActivity from throwing
                // ActivityNotFoundException when nothing resolves the intent.
                List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (null != infos && !infos.isEmpty()) {
                    context.startActivity(intent);
                    return false;
                }
                else {
                    LogUtil.e("checkOverlayPermission infos====" + infos);
                    return true;
                }
            }
            else {
                LogUtil.e("checkOverlayPermission 权限有了====");
            }
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Extras are read with the keys that start writes; scId defaults to 0 and showAd to false
        // when absent. The intent is used without a null check; START_NOT_STICKY below means the
        // system does not restart the service with a null intent.
        JyConfig.START_GAME_MODE startGameMode = (JyConfig.START_GAME_MODE) intent.getSerializableExtra("start_game_mode");
        int scId = intent.getIntExtra("scId", 0);
        boolean isShowAd = intent.getBooleanExtra("showAd", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must run early: a service launched with startForegroundService that never calls
            // startForeground makes the system raise an error.
            Notification notification = buildNotification(startGameMode, scId, isShowAd);
            startForeground(NOTIFICATION_ID, notification);
        } else {
            sysIntent = intent;
        }

        // Any exception from building or adding the floating view is only printed, and the service
        // keeps running.
        try {
            String gameIcon = intent.getStringExtra("gameIcon");
            showFloatingWindow(gameIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    private Notification buildNotification(JyConfig.START_GAME_MODE startGameMode, int scId, boolean isShowAd) {

        // Stored in the field so that clickToResume can reuse the same intent as the notification.
        resumeActivityIntent = new Intent(this, MainActivity.class);
        resumeActivityIntent.putExtra("start_game_mode",startGameMode);
        resumeActivityIntent.putExtra("scId", scId);
        resumeActivityIntent.putExtra("showAd", isShowAd);
        resumeActivityIntent.putExtra("showSplash", true);
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses
        // MainActivity if it is already on top, instead of stacking a second one.
        resumeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resumeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0, so the notification carries the latest game mode and scId.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, resumeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String NOTIFICATION_CHANNEL_ID = CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id becomes the package name followed by .mini. Creating a channel that
            // already exists does not duplicate it.
            NOTIFICATION_CHANNEL_ID = getPackageName() + CHANNEL_ID;
            String channelName = "cloudGame";
            // IMPORTANCE_LOW keeps the ongoing notification silent.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Ongoing and not auto-cancelled, so the user cannot swipe the notification away while the
        // service is in the foreground.
        return notificationBuilder.setSmallIcon(R.mipmap.icon_logo)
                .setContentTitle(getResources().getString(R.string.text_112) + "...")
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setOngoing(true).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so that stop sees the service as gone. hideFloatBox then removes the
        // overlay, which would otherwise stay attached to the window manager after the service
        // ends.
        isRunning = false;

        // 反注册EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        hideFloatBox();
    }

    /**
     * 浮动窗口
     */
    private void showFloatingWindow(String gameIcon) {

        // Later onStartCommand calls keep the first window and ignore any new gameIcon.
        if (windowManager != null) {
            return;
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 初始化布局参数
        windowParams = new WindowManager.LayoutParams();

        // Apps on API 26 and up must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used only below
        // that level.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        windowParams.type = type;
        // The window takes no focus and does not block touches outside its bounds, so the app
        // beneath keeps receiving input.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        windowParams.format = PixelFormat.TRANSLUCENT;
        // A 60dp square; dip2px converts it to pixels for the screen density.
        windowParams.width = ScreenUtil.dip2px(getApplicationContext(), 60);
        windowParams.height = ScreenUtil.dip2px(getApplicationContext(), 60);
        windowParams.gravity = Gravity.TOP;
        // x starts at the full screen width in pixels and y at 0; the touch listener moves the
        // window from these values.
        windowParams.x = getResources().getDisplayMetrics().widthPixels;
        windowParams.y = 0;

        // 初始化悬浮按钮
        labelImageView = new LabelImageView(getApplicationContext());
        // Glide loads gameIcon with a center crop and shows the app logo until the image arrives.
        // DiskCacheStrategy.ALL caches both the source and the transformed image on disk.
        Glide.with(getApplicationContext()).load(gameIcon).apply(new RequestOptions().centerCrop()
                .placeholder(R.mipmap.icon_logo)).diskCacheStrategy(DiskCacheStrategy.ALL).into(labelImageView);

        labelImageView.setOnTouchListener(onTouchListener);

        // Adding the view needs the overlay permission checked in start. Without it, addView
        // throws, and the catch in onStartCommand prints the error.
        windowManager.addView(labelImageView, windowParams);
    }

    /**
     * 隐藏悬浮按钮
     */
    public void hideFloatBox() {
        // Nulling both fields makes later calls do nothing and lets showFloatingWindow attach a
        // view again.
        if (windowManager != null && labelImageView != null) {
            windowManager.removeView(labelImageView);
            windowManager = null;
            labelImageView = null;
        }
    }

    /**
     * Tells a drag from a tap. On each move, the distance from the ACTION_DOWN point, divided by
     * 3, is added to the window offset. On ACTION_UP, a total shift of at most 20px on both axes
     * counts as a tap.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        float lastX;
        float lastY;
        int oldOffsetX;
        int oldOffsetY;
        int tag = 0;// 悬浮球 所需成员变量

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            // tag 0 means no drag has happened yet in this gesture, so the current window position
            // is recorded as the start. Once a move sets tag to 1, that position stays fixed until
            // a drag ends.
            if (tag == 0) {
                oldOffsetX = windowParams.x; // 偏移量
                oldOffsetY = windowParams.y; // 偏移量
            }
            if (action == MotionEvent.ACTION_DOWN) {
                lastX = x;
                lastY = y;
    
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Example: lastX 100 and x 190.7 give (int)90.7 = 90, and 90 / 3 = 30, so the
                // window moves 30px. lastX is not updated on a move, so each move measures from
                // the down point.
                windowParams.x += (int) (x - lastX) / 3;
                windowParams.y += (int) (y - lastY) / 3;
    
                tag = 1;
                windowManager.updateViewLayout(v, windowParams);
            } else if (action == MotionEvent.ACTION_UP) {
                int newOffsetX = windowParams.x;  // 偏移量
                int newOffsetY = windowParams.y;  //偏移量
    
                // 如果手指离开屏幕时，悬浮球与初始位置偏差不大，则执行点击事件。
                if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                    clickToResume();
                } else {
                    tag = 0;
                }
            }
            // Consuming every event keeps the move and up events of the gesture coming to this
            // listener.
            return true;

        }
    };

    private void clickToResume() {
        // bring2Front runs only when isTopApp returns true.
        if (AppTopUtils.isTopApp(this)) {
            AppTopUtils.bring2Front(this);
        }
        // The activity start runs 500 ms later on the main handler.
        MainHandler.getInstance().postDelayed(() -> {
            // The stored intent is tried first. If starting it throws, the code falls through and
            // rebuilds the intent from sysIntent's extras.
            if (null != resumeActivityIntent) {
                try {
                    startActivity(resumeActivityIntent);
                    return;
                }catch (Exception e ){
                    LogUtil.e("=================clickToResume===================" + e.getMessage());
                }

            }
            // This rebuild path is reached below API 26 or after a failed start. It copies every
            // start extra, gameIcon included, adds showSplash, and keeps the new intent for later
            // taps.
            resumeActivityIntent = new Intent(this, MainActivity.class);
            resumeActivityIntent.putExtras(sysIntent.getExtras());
            resumeActivityIntent.putExtra("showSplash", true);
            resumeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resumeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(resumeActivityIntent);

        }, 500);
    }

    private void updateNotification() {
    }

    /**
     * 消息事件接收方法
     * 必须加注解 @Subscribe(threadMode = ThreadMode.MAIN)
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Map<String, Object> event) {
        // Any event map containing this key stops the service, whatever its value. isRunning is
        // cleared at once, so stop does not call stopService again before onDestroy runs.
        if (event.containsKey("stop_cloud_game_mini_server")) {
            isRunning = false;
            this.stopSelf();
        }
    }
}
