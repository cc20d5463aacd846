/*
 * Drives CloudGameActivity under Robolectric to check which gamepad layout it shows. With no id
 * passed it shows a system gamepad layout, with handle_custom_id it shows the stored layout of
 * that id, and over both it shows the layout last saved for the current game key. A second test
 * walks the edit round trip through CustomGamePadLayoutActivity and feeds its result back, and a
 * third sends a feedback event for pad slot 1 into the game listener. Each test opens the screen
 * through start(), which idles the main looper before any views are counted.
 */
package com.briteto.roamtool.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.JyFeedBackEvent;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.handler.CustomLayoutUtil;
import com.briteto.roamtool.ui.CustomGamePadLayoutActivity;
import com.miretix.util.SpUtils;
import com.miretix.widget.IconTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud-game screen chooses its layout, and a layout saved in the editor it opens
 * is loaded when the editor answers; a rumble for a pad slot with no local pad is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudGameLayoutTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CacheManager and SpUtils both need the application context before any layout is stored
        // or read; game_key is static on CloudGameConfig, so each test begins from g1.
        CacheManager.init(app);
        SpUtils.setContext(app);
        CloudGameConfig.gamePara.game_key = "g1";
    }

    @Test
    public void layoutIsTheSavedOneThenHandleCustomIdThenDefaultPad() {
        CustomLayoutBean all = new CustomLayoutBean();
        all.getProgramList().add(program(7, "Seven", 2));
        // Only program 7 is stored, so id 7 finds it and id 0 finds nothing.
        CacheManager.putAllLayouts(all);

        // each game key has its own saved layout, which onDestroy writes
        ActivityController<CloudGameActivity> game = start(0);
        assertTrue(game.get().currProgram.isGamePad() && game.get().currProgram.isSystem());
        assertEquals(13, container(game.get()).getChildCount());
        game.destroy();

        // Switching to g2 first keeps the layout that g1's onDestroy just saved from being chosen.
        CloudGameConfig.gamePara.game_key = "g2";
        game = start(7);
        assertEquals("Seven", game.get().currProgram.getProgramName());
        // program(7, "Seven", 2) builds two key views, so two children show.
        assertEquals(2, container(game.get()).getChildCount());
        game.destroy();

        CloudGameConfig.gamePara.game_key = "g3";
        CacheManager.saveGameLastLayout("g3", program(9, "Last", 1));
        // Id 7 is passed again, but the saved g3 layout wins, so one child shows instead of two.
        game = start(7);
        assertEquals("Last", game.get().currProgram.getProgramName());
        assertEquals(1, container(game.get()).getChildCount());
        game.destroy();
    }

    @Test
    public void editedLayoutIsReloadedWhenTheEditorAnswers() {
        ActivityController<CloudGameActivity> game = start(0);
        // The menu item is found by its visible text, through clickMenu.
        clickMenu(game.get().findViewById(R.id.dmv_down_menu), "Edit layout");
        Intent editorIntent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(CustomGamePadLayoutActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertTrue(editorIntent.getBooleanExtra("isEdit", false));

        CustomGamePadLayoutActivity editor = Robolectric.buildActivity(CustomGamePadLayoutActivity.class, editorIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup editorContainer = editor.findViewById(R.id.fly_layout_container);
        // Dropping the first of the pad's 13 views is the edit, which leaves 12 for the game
        // screen to show later.
        editorContainer.removeViewAt(0);
        clickMenu(editor.findViewById(R.id.dmv_edit_menu), "Save");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.game_et_program_name)).setText("Race");
        ShadowDialog.getLatestDialog().findViewById(R.id.game_tv_input_sure).performClick();
        clickMenu(editor.findViewById(R.id.dmv_edit_menu), "Back");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CustomGamePadLayoutActivity.RESULT_CODE, shadowOf(editor).getResultCode());

        // The result carries no data intent, so the game must reload the edited layout from what
        // the editor stored.
        shadowOf(game.get()).receiveResult(editorIntent, shadowOf(editor).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Race", game.get().currProgram.getProgramName());
        assertFalse(game.get().currProgram.isSystem());
        assertEquals(12, container(game.get()).getChildCount());
        game.destroy();
    }

    @Test
    public void rumbleForAPadSlotWithoutALocalPadIsDropped() {
        ActivityController<CloudGameActivity> game = start(0);
        // No assertion follows. The test passes as long as onGameFeedBack returns without throwing
        // for slot 1, for which this test sets up no pad.
        JyFeedBackEvent rumble = new JyFeedBackEvent();
        rumble.eventID = 4;
        rumble.gamepadEvent = new JyFeedBackEvent.GamepadEvent();
        rumble.gamepadEvent.index = 1;
        rumble.gamepadEvent.duration = 100;
        game.get().gameListener.onGameFeedBack(rumble);
        game.destroy();
    }

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper then
     * runs the work it posted before callers count views.
     */
    private ActivityController<CloudGameActivity> start(int handleCustomId) {
        Intent intent = new Intent(app, CloudGameActivity.class)
                .putExtra("start_game_mode", JyConfig.START_GAME_MODE.GAME_MODE_NORMAL)
                .putExtra("handle_custom_id", handleCustomId);
        ActivityController<CloudGameActivity> controller = Robolectric.buildActivity(CloudGameActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ViewGroup container(CloudGameActivity activity) {
        return activity.findViewById(R.id.fly_layout_container);
    }

    /**
     * Builds a gamepad program of keys key views named iv_pad_0 upward, with the first bound value
     * stepping by 10 per key; the ids and names let tests tell which program the screen picked.
     */
    private static CustomLayoutBean.Program program(int id, String name, int keys) {
        CustomLayoutBean.Program program = new CustomLayoutBean.Program();
        program.setId(id);
        program.setProgramName(name);
        program.setGamePad(true);
        List<CustomLayoutBean.ViewData> list = new ArrayList<>();
        for (int i = 0; i < keys; i++) {
            CustomLayoutBean.ViewData key = new CustomLayoutBean.ViewData();
            key.setType(CustomLayoutUtil.TYPE_KEY);
            key.setResName("iv_pad_" + i);
            key.setBounds(10 * i, 50, 8, 12);
            list.add(key);
        }
        program.setViewDataList(list);
        return program;
    }

    /**
     * Walks the view tree depth first and clicks every IconTextView whose text equals text; it
     * does not stop at the first match.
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
