package com.briteto.roamtool.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretix.dialog.ViewDialog;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.bean.CustomLayoutBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored layouts to choose one, and offers to make a new gamepad layout (operate 0), a
 * new keyboard-mouse layout (1) or to edit the current one (2). Each choice closes the dialog.
 */
public class ProgramChoiceDialog2 extends ViewDialog {
    private final Activity activity;
    private final ArrayAdapter<String> adapter;
    private final List<CustomLayoutBean.Program> programList = new ArrayList<>();

    private ProgramChoiceDialog2(Activity activity, View view, OnProgramChoiceListener listener) {
        super(activity, view);
        this.activity = activity;
        ListView lvProgram = view.findViewById(R.id.game_lv_program);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvProgram.setAdapter(adapter);
        lvProgram.setOnItemClickListener((parent, v, position, id) -> {
            dismiss();
            listener.onProgramChoice(programList.get(position));
        });
        view.findViewById(R.id.game_tv_new_pad).setOnClickListener(v -> {
            dismiss();
            listener.onProgramOperate(0);
        });
        view.findViewById(R.id.game_tv_new_key_mouse).setOnClickListener(v -> {
            dismiss();
            listener.onProgramOperate(1);
        });
        view.findViewById(R.id.game_tv_edit).setOnClickListener(v -> {
            dismiss();
            listener.onProgramOperate(2);
        });
    }

    public static ProgramChoiceDialog2 build(Activity activity, OnProgramChoiceListener listener) {
        View view = View.inflate(activity, R.layout.game_dialog_program_choice, null);
        return new ProgramChoiceDialog2(activity, view, listener);
    }

    /**
     * Reads the stored layouts again each time, so layouts saved meanwhile are listed. The show
     * that ViewDialog makes while it builds the window comes before any field is set.
     */
    @Override
    public void show() {
        if (isInit()) {
            super.show();
            return;
        }
        programList.clear();
        programList.addAll(CacheManager.getAllLayouts().getProgramList());
        adapter.clear();
        for (CustomLayoutBean.Program program : programList) {
            adapter.add(program.getProgramName() + " · " + activity.getString(program.isGamePad()
                    ? R.string.game_program_pad : R.string.game_program_key_mouse));
        }
        super.show();
    }

    public interface OnProgramChoiceListener {
        void onProgramChoice(CustomLayoutBean.Program program);

        void onProgramOperate(int operate);
    }
}
