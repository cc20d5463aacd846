/*
 * Wraps the game_dialog_input view. build inflates it, the caller may preset the name field and
 * read it back later, and an optional listener hears which button closed the dialog.
 */
package com.briteto.roamtool.dialog;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.miretix.dialog.ViewDialog;
import com.briteto.roamtool.R;

/**
 * Asks for a layout's name. Both buttons close the dialog before the listener hears of them.
 */
public class InputDialog extends ViewDialog {
    private final EditText etProgramName;
    /**
     * May stay null. Both click handlers check it before calling, so without a listener the
     * buttons only close the dialog.
     */
    private OnInputDialogListener onInputDialogListener;

    private InputDialog(Activity activity, View view) {
        super(activity, view);
        etProgramName = view.findViewById(R.id.game_et_program_name);
        view.findViewById(R.id.game_tv_input_sure).setOnClickListener(v -> {
            dismiss();
            if (onInputDialogListener != null) onInputDialogListener.onInputDialogSure();
        });
        view.findViewById(R.id.game_tv_input_cancel).setOnClickListener(v -> {
            dismiss();
            if (onInputDialogListener != null) onInputDialogListener.onInputDialogCancel();
        });
    }

    public static InputDialog build(Activity activity) {
        View view = View.inflate(activity, R.layout.game_dialog_input, null);
        return new InputDialog(activity, view);
    }

    /**
     * Pre-fills the name field, for example with the name of the layout being edited.
     */
    public void setProgramName(String programName) {
        etProgramName.setText(programName);
    }

    /**
     * Returns the field's live Editable, so later typing changes it. Call toString() to keep the
     * name as it stands at one moment.
     */
    public Editable getProgramName() {
        return etProgramName.getText();
    }

    public void setOnInputDialogListener(OnInputDialogListener onInputDialogListener) {
        this.onInputDialogListener = onInputDialogListener;
    }

    public interface OnInputDialogListener {
        void onInputDialogSure();

        void onInputDialogCancel();
    }
}
