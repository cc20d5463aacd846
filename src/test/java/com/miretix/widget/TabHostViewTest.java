/*
 * Recreates an activity that builds a TabHostView and adds the same two tabs in every onCreate. It
 * then checks that the fragment manager holds exactly two fragments, so adding the tabs again
 * after recreation must not leave duplicates beside the restored ones.
 */
package com.miretix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A tab bar whose screen is recreated, as on rotation, adds its tabs again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabHostViewTest {

    @Test
    public void recreatedScreenKeepsOneFragmentPerTab() {
        ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class).setup();
        // recreate saves state, destroys the activity and builds a new one from that state, so
        // onCreate runs a second time with the fragments already restored by super.onCreate.
        controller.recreate();
        // Idling runs pending fragment transactions, so the count below is final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * A fragment must be public and static with a public no-argument constructor so the fragment
     * manager can instantiate it again on recreation.
     */
    public static class Home extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }
    }

    /**
     * A separate class gives the second tab its own fragment type.
     */
    public static class Mine extends Home {
    }

    public static class Tabs extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TabHostView tabs = new TabHostView(this);
            setContentView(tabs);
            tabs.addTab(android.R.drawable.btn_star, android.R.drawable.btn_star, "Home", Home.class);
            tabs.addTab(android.R.drawable.btn_star, android.R.drawable.btn_star, "Mine", Mine.class);
        }
    }
}
