/*
 * Walks CustomGamePadLayoutActivity through editing a stored system layout. A save under a name
 * another stored layout already uses is refused with a toast. A save under a free name adds a new
 * non-system copy and leaves the system original as it was, and Back then finishes with
 * RESULT_CODE. Dialogs and menu items are reached as a user would reach them, through ShadowDialog
 * and clickMenu, and the main looper is idled after each confirm so the save has run before the
 * store is read.
 */
package com.briteto.roamtool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.handler.CustomLayoutUtil;
import com.miretix.widget.IconTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The gamepad layout editor edits a system layout, refuses a name another layout has, saves
 * the layout as a new copy and answers RESULT_CODE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomGamePadLayoutActivityTest {

    @Test
    public void systemLayoutIsSavedAsNewCopyUnderAFreeName() {
        Application app = RuntimeEnvironment.getApplication();
        // CacheManager must be given the context before layouts are stored.
        CacheManager.init(app);
        CustomLayoutBean all = new CustomLayoutBean();
        CustomLayoutBean.Program mine = program(7, "Mine", false);
        CustomLayoutBean.Program system = program(3, "Pad", true);
        all.getProgramList().add(mine);
        all.getProgramList().add(system);
        // The store starts with two layouts: user layout 7 named Mine and system layout 3 named
        // Pad.
        CacheManager.putAllLayouts(all);

        Intent intent = new Intent(app, CustomGamePadLayoutActivity.class)
                .putExtra("isEdit", true).putExtra("editProgram", system);
        CustomGamePadLayoutActivity activity = Robolectric.buildActivity(CustomGamePadLayoutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = activity.findViewById(R.id.fly_layout_container);
        // program() gives each layout a single key, so one child shows.
        assertEquals(1, container.getChildCount());

        clickMenu(activity.findViewById(R.id.dmv_edit_menu), "Save");
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.game_et_program_name);
        name.setText("Mine");
        ShadowDialog.getLatestDialog().findViewById(R.id.game_tv_input_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mine clashes with layout 7, so the refusal toast shows and the store still holds 2
        // layouts.
        assertEquals(activity.getString(R.string.text_60), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(2, CacheManager.getAllLayouts().getProgramList().size());
        // the refused name leaves the edits unsaved, so Back asks first
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        clickMenu(activity.findViewById(R.id.dmv_edit_menu), "Save");
        // The dialog is fetched again because the new Save opened a new one, which getLatestDialog
        // now returns.
        name = ShadowDialog.getLatestDialog().findViewById(R.id.game_et_program_name);
        name.setText("Mine 2");
        ShadowDialog.getLatestDialog().findViewById(R.id.game_tv_input_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<CustomLayoutBean.Program> saved = CacheManager.getAllLayouts().getProgramList();
        // Mine 2 is free, so the save adds a third layout instead of overwriting layout 3.
        assertEquals(3, saved.size());
        // The new copy comes first in the recent list, with its own id, no system flag and the one
        // key it was edited from.
        CustomLayoutBean.Program copy = CacheManager.getRecentLayouts().getProgramList().get(0);
        assertEquals("Mine 2", copy.getProgramName());
        assertNotEquals(3, copy.getId());
        assertFalse(copy.isSystem());
        assertEquals(1, copy.getViewDataList().size());
        // The original system layout keeps its id, its flag and its name.
        for (CustomLayoutBean.Program p : saved) {
            if (p.getId() == 3) assertTrue(p.isSystem() && "Pad".equals(p.getProgramName()));
        }

        clickMenu(activity.findViewById(R.id.dmv_edit_menu), "Back");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Back after a successful save finishes at once, with the result code that callers check.
        assertEquals(CustomGamePadLayoutActivity.RESULT_CODE, shadowOf(activity).getResultCode());
    }

    /**
     * Builds a gamepad program with one key labelled A; system sets isSystem, which differs
     * between the two stored layouts.
     */
    private static CustomLayoutBean.Program program(int id, String name, boolean system) {
        CustomLayoutBean.Program program = new CustomLayoutBean.Program();
        program.setId(id);
        program.setProgramName(name);
        program.setGamePad(true);
        program.setIsSystem(system);
        CustomLayoutBean.ViewData key = new CustomLayoutBean.ViewData();
        key.setType(CustomLayoutUtil.TYPE_KEY);
        key.setResName("iv_pad_a");
        key.setLabel("A");
        key.setBounds(80, 50, 8, 12);
        List<CustomLayoutBean.ViewData> list = new ArrayList<>();
        list.add(key);
        program.setViewDataList(list);
        return program;
    }

    /**
     * This is the same depth-first walk as in the layout tests: every IconTextView whose text
     * matches is clicked.
     */
    private static void clickMenu(View view, String text) {
        if (view instanceof IconTextView && text.contentEquals(((IconTextView) view).getTvText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickMenu(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
