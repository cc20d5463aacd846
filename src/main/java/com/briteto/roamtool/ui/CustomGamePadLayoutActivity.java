/*
 * Edits a gamepad button layout on a container through CustomLayoutUtil, either loading a program
 * passed in the intent or generating a default one. isInputSave tracks whether the current state
 * counts as saved. Layout changes set it false, a completed save sets it true, and exiting while
 * it is false shows a hint dialog offering exit or save. saveLayout rejects an empty or duplicate
 * name, then overwrites the edited program or saves a new one. Normal exit returns RESULT_CODE;
 * exiting from the hint dialog returns -1.
 */
package com.briteto.roamtool.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.miretix.util.BaseUtil;
import com.miretix.util.ToastUtil;
import com.miretix.widget.DrawerMenuView;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.dialog.CustomLayoutHintDialog;
import com.briteto.roamtool.dialog.InputDialog;
import com.briteto.roamtool.handler.CustomLayoutUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomGamePadLayoutActivity extends AppCompatActivity {
    /**
     * The value is assigned at class initialization by View.generateViewId, so callers must
     * compare against this field rather than a literal.
     */
    public static final int RESULT_CODE = View.generateViewId();

    private CustomGamePadLayoutActivity activity;
    private FrameLayout flyLayoutContainer;
    private DrawerMenuView dmvEditMenu;

    private ArrayList<CustomLayoutBean.Program> programList;
    private CustomLayoutBean.Program editProgram;
    private boolean isEdit;
    private List<CustomLayoutBean.Program> allProgramList;

    /**
     * true means nothing unsaved: back and the exit menu item finish directly instead of showing
     * the hint dialog.
     */
    private boolean isInputSave = true;
    private InputDialog inputDialog;
    private CustomLayoutHintDialog customLayoutHintDialog;

    private CustomLayoutUtil customLayoutUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_game_pad_layout);
        activity = this;
        // When isEdit is true, which is also the default, the intent must carry editProgram,
        // because loadLayout calls editProgram.isSystem().
        isEdit = getIntent().getBooleanExtra("isEdit", true);
        editProgram = (CustomLayoutBean.Program) getIntent().getSerializableExtra("editProgram");
        hideStatusBarNavBar();
        // initUI must precede loadLayout, which needs flyLayoutContainer; initData fills
        // allProgramList, which saveLayout reads.
        initUI();
        loadLayout();
        initData();
    }

    private void initUI() {
        flyLayoutContainer = findViewById(R.id.fly_layout_container);
        dmvEditMenu = findViewById(R.id.dmv_edit_menu);
        dmvEditMenu.switched(true);
        inputDialog = InputDialog.build(activity);
        inputDialog.setProgramName(editProgram == null ? "" : editProgram.getProgramName());
        inputDialog.setOnInputDialogListener(new InputDialog.OnInputDialogListener() {
            @Override
            public void onInputDialogSure() {
                saveLayout();
            }

            @Override
            public void onInputDialogCancel() {
                // Cancelling marks the state unsaved, so the next back press shows the hint
                // dialog.
                isInputSave = false;
            }
        });

        customLayoutHintDialog = CustomLayoutHintDialog.build(this, new CustomLayoutHintDialog.OnCustomLayoutHintListener() {
            @Override
            public void onExit() {
                back(-1);
            }

            @Override
            public void onSave() {
                saveLayout();
            }
        });

        // Position 0 exits and position 1 opens the name dialog for saving.
        dmvEditMenu.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    if (!isInputSave) {
                        customLayoutHintDialog.show();
                        return;
                    }
                    back(RESULT_CODE);
                    break;
                case 1:
                    // Set true before showing, so a failed validation in saveLayout does not
                    // reopen the dialog immediately. From the hint dialog, where isInputSave is
                    // false, it does reopen.
                    isInputSave = true;
                    inputDialog.show();
                    break;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isInputSave) {
                customLayoutHintDialog.show();
                return true;
            }
            back(RESULT_CODE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadLayout() {
        customLayoutUtil = new CustomLayoutUtil(this, flyLayoutContainer);
        if (isEdit) {
            customLayoutUtil.loadCustomLayout(true, editProgram);
            // System programs are loaded but not overwritten: isEdit becomes false, so saving
            // stores a new program.
            if (editProgram.isSystem()) {
                isEdit = false;
            }
        } else {
            editProgram = customLayoutUtil.generateDefLayout(true, isGamePadLayout());
        }
        // After a save, the saved program is adopted and isEdit becomes true, so further saves
        // overwrite it. If the save started while unsaved, for example from the hint dialog, the
        // activity exits.
        customLayoutUtil.setOnCustomLayoutCallback(editProgram -> {
            this.editProgram = editProgram;
            if (!isInputSave) back(RESULT_CODE);
            isEdit = true;
            isInputSave = true;
        });
        // Any layout change counts as an edit; the posted reset runs after the layout queued at
        // creation, so loading alone does not count.
        flyLayoutContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> isInputSave = false);
        flyLayoutContainer.post(() -> isInputSave = true);
    }

    /**
     * What a new layout of this editor is: a gamepad one here.
     */
    protected boolean isGamePadLayout() {
        return true;
    }

    private void initData() {
        // Snapshot taken once at creation and used for the name and id checks in saveLayout.
        allProgramList = CacheManager.getAllLayouts().getProgramList();
    }

    private void saveLayout() {
        String programName = inputDialog.getProgramName().toString();
        if (BaseUtil.isEmpty(programName)) {
            ToastUtil.Toast(activity, getResources().getString(R.string.text_59));
            if (!isInputSave) inputDialog.show();
            isInputSave = false;
        } else {
            // When editing, the program's own id is excluded. Editing id 5 named "A" and keeping
            // "A" passes, but a name "B" held by id 7 is rejected.
            for (CustomLayoutBean.Program program : allProgramList) {
                if (isEdit) {
                    if (BaseUtil.equals(program.getProgramName(), programName) && program.getId() != editProgram.getId()) {
                        ToastUtil.Toast(activity, getResources().getString(R.string.text_60));
                        if (!isInputSave) inputDialog.show();
                        isInputSave = false;
                        return;
                    }
                } else {
                    if (BaseUtil.equals(programName, program.getProgramName())) {
                        ToastUtil.Toast(activity, getResources().getString(R.string.text_60));
                        if (!isInputSave) inputDialog.show();
                        isInputSave = false;
                        return;
                    }
                }
            }

            boolean isInClude = false;
            // Overwrite only a non-system program that still appears in the saved list; otherwise
            // a new program is saved by passing null.
            if (isEdit && !editProgram.isSystem()) {
                for (CustomLayoutBean.Program program : allProgramList) {
                    if (program.getId() == editProgram.getId()) {
                        isInClude = true;
                        break;
                    }
                }
            }
            if (isEdit && isInClude) {
                customLayoutUtil.saveCustomLayout(editProgram, programName, true);
            } else {
                customLayoutUtil.saveCustomLayout(null, programName, true);
            }
        }
    }

    private void back(int result) {
        // Dismisses the hint dialog before finishing so it does not outlive the activity.
        customLayoutHintDialog.cancel();
        setResult(result);
        finish();
    }

    private void hideStatusBarNavBar() {
    }
}
