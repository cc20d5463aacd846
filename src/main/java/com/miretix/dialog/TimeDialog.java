/*
 * Shows a 24-hour time picker from a layout resource and reports the chosen time as an HH:mm
 * string. The constructor puts the layout into the window and wires up the picker and both
 * buttons. The picker's change listener keeps the formatted text in a field, and the finish button
 * passes that text to the listener before dismissing. The cancel button dismisses without any
 * callback.
 */
package com.miretix.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.miretix.library.R;

/**
 * 时间选择器Dialog
 * <p>
 * 自定义TimePicker小时选择
 *
 */
public class TimeDialog extends AlertDialog {
    private TimePicker timePicker;
    /**
     * Holds the last text built by the change listener, and the finish button sends this value.
     */
    private String time;
    /**
     * Defaults applied once in initDialog; setTime replaces them later.
     */
    private int hour = 9;
    private int minute = 0;
    private TextView headerView;

    public interface OnTimeDialogListener {
        void onData(String time);
    }

    private OnTimeDialogListener listener;

    public TimeDialog(Context context) {
        super(context);
        initDialog();
    }

    /**
     * 设置DialogListener监听
     *
     * @param listener DialogListener
     */
    public void setOnTimeDialogListener(OnTimeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * 指定TimePicker的时分
     *
     * @param hour   小时
     * @param minute 分钟
     */
    public void setTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * 设置TimePick的头部
     *
     * @param title 用于提示的头部
     */
    public void setTitle(String title) {
        // Forces the header visible each time a title is set, even an empty one.
        headerView.setVisibility(View.VISIBLE);
        headerView.setText(title);
    }

    private void initDialog() {
        // The dialog is shown once so its window exists before content is set into it, then
        // cancelled straight away. The findViewById calls below rely on that content being
        // present.
        show();
        setCanceledOnTouchOutside(false);
        Window window = getWindow();

        window.setContentView(R.layout.dialog_time_selector);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        cancel();

        timePicker = findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // format as HH:mm
                StringBuilder builder = new StringBuilder();
                // Values below 10 get a leading zero: hour 7 and minute 5 give "07:05", and hour
                // 13 and minute 30 give "13:30".
                if (hourOfDay < 10) {
                    builder.append(0);
                }
                builder.append(hourOfDay).append(":");
                if (minute < 10) {
                    builder.append(0);
                }
                builder.append(minute);
                time = builder.toString();
            }
        });
        // Applies the default start of hour 9, minute 0.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        headerView = findViewById(R.id.tv_header);
        bindButtons(window);
    }

    private void bindButtons(Window window) {
        window.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener.
                dismiss();
            }
        });
        window.findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and gets the last text from the change
                // listener.
                if (listener != null) listener.onData(time);
                dismiss();
            }
        });
    }
}
