/*
 * Builds a SimpleDialog with left and right labels and shows it three times, each time with a
 * different target id, style and message. Each right-button click must report the id of that
 * showing and close the dialog. The log then holds one right entry per showing and no left
 * entries.
 */
package com.miretix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDialogTest {

    @Test
    public void aButtonReportsItsSideWithTheShownIdThenCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> seen = new ArrayList<>();
        // setText returns the dialog, so the builder chain yields it with "Keep" on the left and
        // "Delete" on the right.
        SimpleDialog dialog = SimpleDialog.build(activity).setText("Keep", "Delete");
        dialog.setOnTargetDialogButtonListener(new SimpleDialog.OnTargetDialogButtonListener() {
            public void onLeftBtn(int targetId) { seen.add("left " + targetId); }
            public void onRightBtn(int targetId) { seen.add("right " + targetId); }
        });
        // The 7 given here is the id that the right-button callback reports back.
        dialog.show(7, "Delete this layout?");
        assertTrue(dialog.isShowing());
        dialog.getTvRight().performClick();
        assertFalse(dialog.isShowing());

        // The single style hides the left button while the right one keeps its "Delete" label from
        // setText.
        dialog.setStyle(SimpleDialog.STYLE_SINGLE).show(9, "Saved");
        assertEquals(View.GONE, dialog.getTvLeft().getVisibility());
        assertEquals("Delete", dialog.getTvRight().getText().toString());
        dialog.getTvRight().performClick();
        // style 0 shows the normal row as STYLE_SIMPLE does, and its right button is "Delete"
        dialog.setStyle(0).show(11, "Again?");
        dialog.getTvRight().performClick();
        // Three right clicks and no left ones, each reporting the id of its own showing.
        assertEquals("[right 7, right 9, right 11]", seen.toString());
    }
}
