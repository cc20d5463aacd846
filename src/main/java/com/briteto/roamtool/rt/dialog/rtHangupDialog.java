/*
 * Lets the user pick a hang-up duration from a radio group whose button tags are seconds, and
 * reports it on confirm. initUI checks the first button before setListener attaches the listener,
 * so timeUpSec keeps its 600-second default until the user picks another button. OK closes the
 * dialog and passes timeUpSec to the callback set by build; cancel only closes it.
 */
package com.briteto.roamtool.rt.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.miretix.dialog.ViewDialog;
import com.miretix.util.BaseUtil;
import com.miretix.util.LogUtil;
import com.briteto.roamtool.R;

/**
 * 挂机时长设置对话框
 */
public class rtHangupDialog extends ViewDialog implements View.OnClickListener {
    private RadioGroup hangupTime;
    private int timeUpSec = 600;//默认挂机时长十分钟

    /**
     * Per instance, so each build() sets the callback only for the dialog it creates.
     */
    private OnGameSettingListener callback; // 监听器

    private rtHangupDialog(Context context, View view) {
        super(context, view);
        initUI(view);
        setListener();
        window.setDimAmount(0);
    }

    private void setListener() {
        // 设置监听器
        RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
            if (checkedId != -1) {//-1代表无选中
                View viewById = findViewById(checkedId);
                if(BaseUtil.isEmpty(viewById)) return;
                String value = String.valueOf(viewById.getTag());

                if (hangupTime.equals(group)) {          //切换时长
                    // The tag must be an integer string, or Integer.valueOf throws.
                    timeUpSec = Integer.valueOf(value);
                    LogUtil.d("挂机时长:" + timeUpSec);
                }

            }
        };
        hangupTime.setOnCheckedChangeListener(listener);
    }

    private void initUI(View view) {
        hangupTime = view.findViewById(R.id.hangup_time);
        // The layout must hold at least one button here, or getChildAt(0) returns null.
        hangupTime.check(hangupTime.getChildAt(0).getId());

        view.findViewById(R.id.hangup_ok).setOnClickListener(this);
        view.findViewById(R.id.hangup_cancel).setOnClickListener(this);
    }

    public static rtHangupDialog build(Context context, OnGameSettingListener settingListener) {
        View view = View.inflate(context, R.layout.rt_dialog_hangup, null);
        rtHangupDialog dialog = new rtHangupDialog(context, view);
        // The callback is assigned after construction; nothing in the constructor reads it.
        dialog.callback = settingListener;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        LogUtil.d("onClick" + v.getTag());
        switch (v.getId()) {
            case R.id.hangup_ok:
                // The dialog closes before the callback runs; with a null callback the chosen time
                // is dropped.
                onBackPressed();
                if (callback != null) {
                    LogUtil.d("onClick timeUpSec:" + timeUpSec);
                    callback.onHangupSetting(timeUpSec);
                }
                break;
            case R.id.hangup_cancel:
                onBackPressed();
                break;
        }
    }

    public interface OnGameSettingListener {
        /**
         * 确认挂机时长后的回调
         */
        void onHangupSetting(int time);
    }
}
