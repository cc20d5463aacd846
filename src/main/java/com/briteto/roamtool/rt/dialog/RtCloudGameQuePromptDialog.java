/*
 * Thin subclass that inflates the queue prompt layout and hands it, with the reply JSON and the
 * listener, to NewRtCloudGameQuePromptDialog.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Activity;
import android.view.View;

import com.briteto.roamtool.R;

import org.json.JSONObject;

/**
 * 排队弹窗(即 NewRtCloudGameQuePromptDialog)：加速卡跳 #/contant/set，VIP 跳 #/contant/cloudgame/vipgames
 */
public class RtCloudGameQuePromptDialog extends NewRtCloudGameQuePromptDialog {

    /**
     * Private, so build is the only way to make one.
     */
    private RtCloudGameQuePromptDialog(Activity context, View contentView, JSONObject obj, JumpWebListener mListener) {
        super(context, contentView, obj, mListener);
    }

    public static RtCloudGameQuePromptDialog build(Activity context, JSONObject obj, JumpWebListener mListener) {
        View contentView = View.inflate(context, R.layout.dialog_new_rt_cloud_game_que_prompt, null);
        return new RtCloudGameQuePromptDialog(context, contentView, obj, mListener);
    }

    /**
     * Adds nothing to the parent listener; it only gives callers this type's name.
     */
    public interface JumpWebListener extends NewRtCloudGameQuePromptDialog.JumpWebListener {
    }
}
