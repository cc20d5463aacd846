/*
 * The class Javadoc names the scope; an AppCompatActivity hosts every dialog so that
 * FragmentDialog can use its support fragment manager. TimeDialog is answered through its time
 * picker and finish button. DistrictSelectorDialog is fed fixed lists by an anonymous subclass,
 * and HostDialog switches between two fragments by id. The find helper collects views of a given
 * type from a view tree, for controls the tests locate without an id.
 */
package com.miretix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.miretix.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library dialogs, opened on a screen and answered the way a user answers them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryDialogsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void timeDialogFinishReportsPickedTimeAsHHmm() {
        TimeDialog dialog = new TimeDialog(activity);
        List<String> times = new ArrayList<>();
        // The listener receives the picked time as an already formatted string.
        dialog.setOnTimeDialogListener(times::add);
        dialog.show();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(7);
        // Hour 7 and minute 5 must come out zero-padded as "07:05".
        picker.setMinute(5);

        dialog.findViewById(R.id.btn_finish).performClick();

        assertEquals(Arrays.asList("07:05"), times);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void districtSelectorCommitsTheTappedProvinceWithItsFirstCityAndDistrict() {
        List<String> answers = new ArrayList<>();
        // The city list depends on the province position, and each district list is named after
        // the position it is given.
        DistrictSelectorDialog dialog = new DistrictSelectorDialog(activity, "Region") {
            @Override
            protected void setProvinceData() {
                setProvinceList(new ArrayList<>(Arrays.asList("North", "South")));
            }

            @Override
            protected void setCityData(int position) {
                setCityList(new ArrayList<>(Arrays.asList(position == 0 ? "N-City" : "S-City", "Other")));
            }

            @Override
            protected void setDistrictData(int position) {
                setDistrictList(new ArrayList<>(Arrays.asList("District " + position)));
            }

            @Override
            protected void onData(boolean complete, String province, String city, String district) {
                // Only completed selections are recorded.
                if (complete) answers.add(province + "/" + city + "/" + district);
            }
        };
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getWindow().getDecorView();
        ListView provinces = find(root, ListView.class).get(0);
        // Tapping position 1 picks South, whose first city is S-City; the district list built for
        // position 0 then gives "District 0".
        provinces.performItemClick(provinces.getChildAt(1), 1, 1);

        // The commit button has no id here, so it is found as the first TextView whose text equals
        // the sure string.
        TextView commit = (TextView) find(root, TextView.class).stream()
                .filter(v -> activity.getString(R.string.sure).contentEquals(v.getText())).findFirst().get();
        commit.performClick();

        assertEquals(Arrays.asList("South/S-City/District 0"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fragmentDialogShowsFirstFragmentAndSwitchesById() {
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        FragmentDialog dialog = new HostDialog(activity, first, second);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // After show and an idle, the dialog is visible, the first fragment is added and shown,
        // and the second is hidden.
        assertTrue(dialog.isVisible());
        assertTrue(first.isAdded() && !first.isHidden());
        assertTrue(second.isHidden());

        // hideFrag returns the dialog, so the hide of id 1 and the show of id 2 chain into one
        // call.
        dialog.hideFrag(1).showFrag(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isHidden());
        assertFalse(second.isHidden());
    }

    /**
     * Maps ids 1 and 2 to the given fragments in order and hosts them in the flyRingMenu frame of
     * the ring_menu layout.
     */
    public static class HostDialog extends FragmentDialog {
        private final Fragment[] fragments;

        public HostDialog(AppCompatActivity activity, Fragment... fragments) {
            super(activity.getSupportFragmentManager());
            this.fragments = fragments;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.ring_menu;
        }

        @Override
        protected void rendering(View rootView) {
        }

        @Override
        protected Fragment[] getFragments() {
            return fragments;
        }

        @Override
        protected int[] getFragmentIds() {
            return new int[]{1, 2};
        }

        @Override
        protected int getFrameLayoutId() {
            return R.id.flyRingMenu;
        }
    }

    /**
     * Walks the tree depth-first in preorder, starting with the root itself, so the root is
     * included when it matches.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
