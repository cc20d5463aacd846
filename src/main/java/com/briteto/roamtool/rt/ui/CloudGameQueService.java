/*
 * Runs the cloud-game queue as a started and bound Android service. A QUE_START command from the
 * event bus records the game key, queue id and icon, shows a floating overlay button, and starts a
 * timer that polls the server with the queue id. A 201 reply updates the shared queue position and
 * the stored queue object. A 200 reply stops polling and asks the user whether to play, and any
 * other status ends the queue. Ending the queue goes through endQue, which stops the timer,
 * removes the button and posts a QueEvent with the queue id. The static flags let other code read
 * the queue state without binding.
 */
package com.briteto.roamtool.rt.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lid.lib.LabelImageView;
import com.miretix.eventbus.QueCmd;
import com.miretix.eventbus.QueEvent;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.ScreenUtil;
import com.miretix.util.TimerUtil;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.AsApiInterface;
import com.briteto.roamtool.manager.RtActivityManager;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.HttpUtils.HttpToolOld;
import com.briteto.roamtool.rt.dialog.CustomDialog;
import com.briteto.roamtool.rt.dialog.QueDialog;
import com.briteto.roamtool.rt.entity.cancelQueueEntity;
import com.briteto.roamtool.rt.entity.queRespEntity;
import com.briteto.roamtool.utils.AppTopUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 云游戏排队服务：收到 QueCmd 开始/停止排队，定时查询排队位置，轮到时询问用户，结果以 QueEvent 发出
 */
public class CloudGameQueService extends Service {

    /**
     * Passed to startForeground, so this notification stays up while the service runs in the
     * foreground.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * On Android O and later the channel id is the package name followed by this suffix. Below O
     * the suffix is passed as it is and channels play no part.
     */
    public static final String CHANNEL_ID = ".que";
    /**
     * 查询排队位置的间隔(毫秒)
     */
    private static final int QUE_PERIOD = 5000;

    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether the service
     * instance exists.
     */
    public static boolean isStarted;
    /**
     * True from QUE_START until a 200 reply, endQue or onDestroy. Poll replies that arrive while
     * it is false are dropped.
     */
    public static boolean isQue;
    /**
     * Becomes true only when endQue runs with QUE_EVENT_SUCC, and a new QUE_START resets it to
     * false.
     */
    public static boolean isQueSucc;
    /**
     * Never null, because QUE_START maps a null key to the empty string before it is sent as a
     * form field.
     */
    public static String game_key = "";

    private final FloatingButtonBinder binder = new FloatingButtonBinder();

    /**
     * Kept after the queue ends so that endQue and cancelQueue can still send or report it.
     */
    private int play_queue_id;
    private String gameIcon;
    /**
     * The last queue_object from a 201 reply, handed on by the floating button's click event. It
     * is null until the first such reply and is not cleared between queues.
     */
    private JSONObject queueObject;

    private WindowManager windowManager;
    /**
     * Non-null exactly while the button is attached, which turns showFloatingButton into a no-op
     * when QUE_START repeats.
     */
    private LabelImageView floatingButton;

    /**
     * Each tick sends one poll. The timer runs from QUE_START until a 200 reply, endQue or
     * onDestroy.
     */
    private final TimerUtil queTimer = new TimerUtil() {
        @Override
        public void runnable() {
            requestQue();
        }
    };

    public class FloatingButtonBinder extends Binder {
        public CloudGameQueService getService() {
            return CloudGameQueService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        // Guarded so the service subscribes to the event bus at most once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground only from Android O on. START_NOT_STICKY means a
        // service killed by the system is not restarted, so a running queue is lost with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        String channelId = CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = getPackageName() + CHANNEL_ID;
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel chan = new NotificationChannel(channelId, "cloudGameQue", NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.icon_logo)
                .setContentTitle(getResources().getString(R.string.que_notification_title))
                .setAutoCancel(false)
                .setOngoing(true).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying stops polling and removes the button. It neither cancels the queue on the
        // server nor posts a QueEvent, and isQueSucc keeps its value.
        isStarted = false;
        isQue = false;
        queTimer.stop();
        hideFloatingButton();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueCmd(QueCmd cmd) {
        LogUtil.d("onQueCmd id:" + cmd.id + " game_key:" + cmd.game_key + " play_queue_id:" + cmd.play_queue_id);
        // A start resets the success flag and replaces the key, queue id and icon. If a button is
        // already shown, it keeps its old icon.
        if (cmd.id == QueCmd.QUE_START) {
            isQue = true;
            isQueSucc = false;
            game_key = cmd.game_key == null ? "" : cmd.game_key;
            play_queue_id = cmd.play_queue_id;
            gameIcon = cmd.gameIcon;
            showFloatingButton();
            // The first poll comes 5000 ms after the start, then one every 5000 ms.
            queTimer.start(QUE_PERIOD, QUE_PERIOD);
        } else if (cmd.id == QueCmd.QUE_STOP) {
            stopQue();
        }
    }

    /**
     * 查询排队：200 轮到了，201 仍在排队(更新位置)，其他为已不在队列中
     */
    private void requestQue() {
        FormBody body = new FormBody.Builder()
                .add("user_token", RtConstants.userToken)
                .add("game_key", game_key)
                .add("play_queue_id", String.valueOf(play_queue_id))
                .build();
        HttpToolOld.httpPost(AsApiInterface.playQueue, body, new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("requestQue:" + body);
                // A request can still be in flight when the queue ends, so replies that arrive
                // after isQue went false are ignored.
                if (!isQue) return;
                try {
                    queRespEntity resp = new Gson().fromJson(body, queRespEntity.class);
                    // Gson returns null for an empty body. That reply is skipped and the next tick
                    // polls again.
                    if (resp == null) return;
                    if (resp.status == 200) {
                        // Polling stops and isQue is cleared before the prompt, so later replies
                        // are ignored while the user decides. The dialog is posted to the main
                        // handler because it creates views.
                        queTimer.stop();
                        isQue = false;
                        MainHandler.getInstance().post(() -> showQueSuccDialog());
                    } else if (resp.status == 201) {
                        // If data is missing, the resulting NullPointerException is caught below
                        // and only logged.
                        CloudGameConfig.queue_pos = resp.data.queue_pos;
                        // The body is parsed a second time as plain JSON so queue_object stays raw
                        // for the click event.
                        JSONObject data = new JSONObject(body).optJSONObject("data");
                        if (data != null && data.optJSONObject("queue_object") != null) {
                            queueObject = data.optJSONObject("queue_object");
                        }
                    } else {
                        // Any other status means the entry is gone on the server, so the queue
                        // ends locally with QUE_EVENT_STOP and no cancel request is sent.
                        MainHandler.getInstance().post(() -> endQue(QueEvent.QUE_EVENT_STOP));
                    }
                } catch (Exception e) {
                    LogUtil.e("requestQue parse:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures are only logged. The timer keeps running and the next tick retries.
                LogUtil.e("requestQue onFailure:" + e.getMessage());
            }
        });
    }

    private void stopQue() {
        // The cancel request goes out without waiting for its reply, and the local end with
        // QUE_EVENT_STOP follows at once.
        cancelQueue();
        endQue(QueEvent.QUE_EVENT_STOP);
    }

    /**
     * Sends only the token and queue id. The reply is only logged, so a failed cancel leaves local
     * state unchanged.
     */
    private void cancelQueue() {
        FormBody body = new FormBody.Builder()
                .add("user_token", RtConstants.userToken)
                .add("play_queue_id", String.valueOf(play_queue_id))
                .build();
        HttpToolOld.httpPost(AsApiInterface.cancelQueue, body, new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                try {
                    cancelQueueEntity resp = new Gson().fromJson(body, cancelQueueEntity.class);
                    LogUtil.d("cancelQueue:" + (resp == null ? body : resp.status + " " + resp.msg));
                } catch (Exception e) {
                    LogUtil.e("cancelQueue parse:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("cancelQueue onFailure:" + e.getMessage());
            }
        });
    }

    /**
     * 结束排队并告知界面：成功时带上排队ID
     */
    private void endQue(int eventId) {
        queTimer.stop();
        isQue = false;
        // Stop, cancel and dialog timeout all arrive here as QUE_EVENT_STOP and leave the flag
        // false. Only the user's confirm sets it.
        isQueSucc = eventId == QueEvent.QUE_EVENT_SUCC;
        hideFloatingButton();
        QueEvent event = new QueEvent();
        event.id = eventId;
        event.play_queue_id = play_queue_id;
        // Subscribers receive play_queue_id for both outcomes.
        EventBus.getDefault().post(event);
    }

    /**
     * 轮到了：应用在前台时在当前界面弹窗，否则用悬浮窗；确定开始游戏，取消或超时放弃排队
     */
    private void showQueSuccDialog() {
        Activity activity = RtActivityManager.get().getCurrentActivity();
        // An in-app dialog is used only when a live current activity exists and the app is on top.
        // Otherwise the prompt is a system overlay built on the application context.
        if (activity != null && !activity.isFinishing() && AppTopUtils.isTopApp(this)) {
            // Left gives up the turn and cancels it on the server, and right ends the queue with
            // QUE_EVENT_SUCC. The timeout path is posted to the main handler before stopQue runs.
            CustomDialog.build(activity, new CustomDialog.OnListener() {
                @Override
                public void onLeft() {
                    stopQue();
                }

                @Override
                public void onRight() {
                    endQue(QueEvent.QUE_EVENT_SUCC);
                }

                @Override
                public void onTimeUpCancel() {
                    MainHandler.getInstance().post(() -> stopQue());
                }
            }).show();
            return;
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        QueDialog queDialog = QueDialog.create(getApplication());
        queDialog.setHintText(getResources().getString(R.string.dialog_que_succ));
        queDialog.setLeftBtnText(getResources().getString(R.string.dialog_que_succ_cancel));
        queDialog.setRightBtnText(getResources().getString(R.string.dialog_que_succ_ok));
        queDialog.setLeftBtnVisiable(true);
        queDialog.setRightBtnVisiable(true);
        queDialog.setListener(new QueDialog.OnClickListener() {
            @Override
            public void onRight() {
                // The overlay is removed from the window manager before the queue ends.
                queDialog.hide(wm);
                endQue(QueEvent.QUE_EVENT_SUCC);
            }

            @Override
            public void onLeft() {
                queDialog.hide(wm);
                stopQue();
            }

            @Override
            public void onTimeUpCancel() {
                MainHandler.getInstance().post(() -> {
                    queDialog.hide(wm);
                    stopQue();
                });
            }
        });
        try {
            // If the overlay cannot be shown, the turn is given up through stopQue rather than
            // leaving the queue ended with no prompt.
            queDialog.show(wm, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } catch (Exception e) {
            LogUtil.e("showQueSuccDialog:" + e.getMessage());
            stopQue();
        }
    }

    private WindowManager.LayoutParams overlayParams(int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on, and earlier versions use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the view pass through.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        return params;
    }

    /**
     * 排队中的悬浮按钮：点击打开排队弹窗
     */
    private void showFloatingButton() {
        if (floatingButton != null) {
            return;
        }
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // 60 dp converted to pixels, for example 180 px at a density of 3.
            int size = ScreenUtil.dip2px(getApplicationContext(), 60);
            floatingButton = new LabelImageView(getApplicationContext());
            // The logo placeholder is shown while the game icon loads.
            Glide.with(getApplicationContext()).load(gameIcon).apply(new RequestOptions().centerCrop()
                    .placeholder(R.mipmap.icon_logo)).into(floatingButton);
            floatingButton.setOnClickListener(v -> {
                Map<String, Object> map = new HashMap<>();
                // A click posts a map keyed by SHOW_PROMPT_DIALOG holding the latest queue object,
                // which is null before the first 201 reply.
                map.put(QueCmd.SHOW_PROMPT_DIALOG, queueObject);
                EventBus.getDefault().post(map);
            });
            // The button sits in the top end corner of the screen.
            windowManager.addView(floatingButton, overlayParams(size, size, Gravity.TOP | Gravity.END));
        } catch (Exception e) {
            LogUtil.e("showFloatingButton:" + e.getMessage());
            // The field is cleared on failure so the next QUE_START tries again.
            floatingButton = null;
        }
    }

    private void hideFloatingButton() {
        // Can be called when no button exists, in which case it only clears the field.
        if (windowManager != null && floatingButton != null) {
            windowManager.removeView(floatingButton);
        }
        floatingButton = null;
    }
}
