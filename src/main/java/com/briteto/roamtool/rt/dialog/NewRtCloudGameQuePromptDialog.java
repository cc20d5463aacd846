/*
 * Shows a modal queue-position dialog that offers an acceleration card, a VIP route, continuing to
 * wait, or leaving the queue. build inflates the layout, and the constructor fills it from
 * CloudGameConfig.queue_pos and an optional "middle" advert image in the JSON. It also wires the
 * buttons and two clickable text spans and blocks back-press and outside-touch dismissal. Card and
 * VIP choices hand a route string to JumpWebListener.onJump and close the dialog, while leaving
 * the queue needs confirmation in a separate AlertDialog whose positive button calls onCancel. The
 * static isShowing flag is set when a dialog is built and cleared on each closing path.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miretix.dialog.ViewDialog;
import com.miretix.util.ConsoleLog;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.ScreenUtil;
import com.briteto.roamtool.R;
import com.briteto.roamtool.manager.RtActivityManager;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.utils.AppTopUtils;

import org.json.JSONObject;

/**
 * 新排队弹窗
 */
public class NewRtCloudGameQuePromptDialog extends ViewDialog implements View.OnClickListener {

    /**
     * Receives route strings and the leave-queue decision; it may be null, which every call site
     * checks.
     */
    public JumpWebListener mListener;

    /**
     * Shared across all instances: it is true from initUI until a closing path clears it, so other
     * code can ask whether a queue dialog is up without holding a reference.
     */
    private static boolean isShowing = false;

    public static boolean isDialogShowing() {
        return isShowing;
    }

    /**
     * 排队顺序
     */
    private int queNum=0;

    private AppCompatTextView acNum;

    protected NewRtCloudGameQuePromptDialog(Activity context, View contentView, JSONObject obj, JumpWebListener mListener) {
        super(context, contentView);
        initUI(context, contentView, obj, mListener);
        setFixed(ScreenUtil.dip2px(context, 0));
        window.setDimAmount(0.5f);
        // The dialog can only be left through its own controls, so every exit passes through code
        // that resets isShowing.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }


    private void initUI(Activity context, View contentView, JSONObject obj, JumpWebListener mListener) {
        isShowing = true;
        this.mListener = mListener;
        AppCompatTextView acTvContent = contentView.findViewById(R.id.acTvContent);
        ImageView acIvUseAccelerateCard = contentView.findViewById(R.id.acIvUseAccelerateCard);
        acNum = contentView.findViewById(R.id.acNum);
        LinearLayout llCard = contentView.findViewById(R.id.llCard);
        LinearLayout llVip = contentView.findViewById(R.id.llVip);
        AppCompatTextView acContinue = contentView.findViewById(R.id.acContinue);
        ImageView ivClose = contentView.findViewById(R.id.ivClose);
        // Evaluated left to right, so a numeric queue_pos gets 1 added before it becomes text; for
        // example, position 0 shows as 1.
        acNum.setText(CloudGameConfig.queue_pos + 1 + "");
        llCard.setOnClickListener(this::onClick);
        llVip.setOnClickListener(this::onClick);
        acContinue.setOnClickListener(this::onClick);
        ivClose.setOnClickListener(this::onClick);
        // The span ranges 120–130 and 145–157 are fixed character offsets into text_124. They must
        // cover the card and VIP phrases in every translation, and setSpan throws if the string is
        // shorter than 157 characters.
        SpannableString ss = new SpannableString(getContext().getResources().getString(R.string.text_124));
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickCard();
            }
        }, 120, 130, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
//        假链接标记颜色
        ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_FB9919)), 120, 130, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickVip();
            }
        }, 145, 157, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_FB9919)), 145, 157, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what delivers taps on the text to the ClickableSpans.
        acTvContent.setMovementMethod(LinkMovementMethod.getInstance());
        acTvContent.setClickable(true);
        acTvContent.setFocusable(false);
        acTvContent.setText(ss);

        try {
            // The advert image is optional: without a "middle" object the image view keeps
            // whatever the layout gives it. Loading through the application context ties the Glide
            // request to the application lifecycle rather than the activity's.
            JSONObject advert = obj.optJSONObject("middle");
            if (advert != null) {
                ConsoleLog.out("新排队弹窗==图片地址=" + advert.optString("img_url"));
                Glide.with(context.getApplicationContext()).load(advert.optString("img_url")).apply(new RequestOptions().centerCrop()).into(acIvUseAccelerateCard);
            }
        } catch (Exception e) {
            LogUtil.e("initUI ~");
            e.printStackTrace();
        }
    }

    public static NewRtCloudGameQuePromptDialog build(Activity context, JSONObject obj, JumpWebListener mListener) {
        View contentView = View.inflate(context, R.layout.dialog_new_rt_cloud_game_que_prompt, null);
        return new NewRtCloudGameQuePromptDialog(context, contentView, obj, mListener);
    }

    @Override
    public void onClick(View view) {
        // Continue only closes this dialog and leaves the queue untouched, while the close icon
        // closes nothing itself and asks for confirmation first.
        if (view.getId() == R.id.acContinue) {
            isShowing = false;
            cancel();
        } else if (view.getId() == R.id.ivClose) {
            showCloseQueDialog();
        } else if (view.getId() == R.id.llCard) {
            onClickCard();
        } else if (view.getId() == R.id.llVip) {
            onClickVip();
        }
    }

    public interface JumpWebListener {
        void onJump(String url);

        void onCancel();
    }

    /**
     * Shared by the card row and the first text span: it reports the card route, then clears
     * isShowing and closes this dialog.
     */
    public void onClickCard() {
        if (mListener != null) {
            mListener.onJump("#/contant/set");
        }
        ConsoleLog.out("新排队弹窗==点击卡");
        isShowing = false;
        cancel();
    }

    public void onClickVip() {
        if (mListener != null) {
            mListener.onJump("#/contant/cloudgame/vipgames");
        }
        ConsoleLog.out("新排队弹窗==点击vip");
        isShowing = false;
        cancel();
    }

    /**
     * Holds the confirmation AlertDialog so that it can be cancelled before a new one replaces it.
     */
    private Dialog mDiaglog;

    public void showCloseQueDialog() {
        // Posted to the main handler because an AlertDialog must be built and shown on a thread
        // with a Looper. The owner is the current activity from RtActivityManager, then from
        // AppTopUtils, and this dialog's own context only if both are null.
        MainHandler.getInstance().post(() -> {

            Activity activity = RtActivityManager.get().getCurrentActivity();
            ConsoleLog.out("service activity1====" + activity);
            if (activity == null) {
                activity = AppTopUtils.getCurrentActivity();
            }
            ConsoleLog.out("service activity2====" + activity);
            AlertDialog.Builder mDialog = new AlertDialog.Builder(activity != null ? activity : getContext());
            mDialog.setMessage(R.string.dialog_que_stop);
            // The negative button only dismisses the confirmation, which AlertDialog does by
            // default, so the queue dialog stays in place.
            mDialog.setNegativeButton(R.string.dialog_que_succ_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Confirming reports onCancel and also closes the queue dialog behind it.
            mDialog.setPositiveButton(R.string.dialog_que_succ_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                    isShowing = false;
                    cancel();
                }
            });
            try {
                if (mDiaglog != null) {
                    mDiaglog.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDiaglog = mDialog.create();
            mDiaglog.setCanceledOnTouchOutside(false);
            // With no activity, the window is typed as an overlay (TYPE_APPLICATION_OVERLAY from
            // Android O, TYPE_SYSTEM_ALERT before it) so it can appear over other apps. This needs
            // the overlay permission, and a refusal is swallowed, so the confirmation simply does
            // not appear.
            if (activity == null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mDiaglog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
                    } else {
                        mDiaglog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    mDiaglog.show();
                } catch (Exception e) {

                }
            } else {
                mDiaglog.show();
            }
        });
    }

    /**
     * 设置排队顺序
     *
     * @param queNum
     */
    public void setQueNum(int queNum) {
        ConsoleLog.out("新排队弹窗==设置排队数=" + queNum);
        // Values of zero or below, and calls made before initUI has found the view, are ignored.
        // Unlike the initial text, the value is shown as given, without adding one.
        if (acNum != null && queNum > 0) {
            ConsoleLog.out("新排队弹窗==设置排队数成功=");
            MainHandler.getInstance().post(() -> {
                acNum.setText(queNum + "");
            });
        }
    }
}
