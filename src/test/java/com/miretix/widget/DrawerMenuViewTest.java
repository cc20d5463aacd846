/*
 * Builds a DrawerMenuView from compiled layout XML so that its drawerData attribute yields three
 * items. It checks that tapping an item hands the listener its position and label, and that the
 * control view opens the menu while a touch elsewhere closes it. setUp runs before each test, so
 * every test gets a fresh activity and menu.
 */
package com.miretix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The game screens' side menus: items built from drawerData, opened by an outside button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawerMenuViewTest {

    private AppCompatActivity activity;
    private DrawerMenuView menu;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Views take their attributes only from compiled XML, so drawer_menu.xml.bin is aapt's build of
        // <com.miretix.widget.DrawerMenuView xmlns:android="http://schemas.android.com/apk/res/android"
        //     xmlns:app="http://com.miretix.widget" android:divider="@android:color/transparent"
        //     app:drawerData="Show keys,Gamepad,Exit" />
        byte[] xml;
        // The binary is loaded relative to this class's package on the test classpath; if it is
        // missing, in is null and the read fails with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("drawer_menu.xml.bin")) {
            xml = in.readAllBytes();
        }
        // XmlBlock is a hidden platform class, reached by reflection: its byte-array constructor
        // wraps the compiled XML, and newParser returns a parser over it.
        Class<?> xmlBlock = Class.forName("android.content.res.XmlBlock");
        Constructor<?> create = xmlBlock.getDeclaredConstructor(byte[].class);
        create.setAccessible(true);
        Method newParser = xmlBlock.getDeclaredMethod("newParser");
        newParser.setAccessible(true);
        XmlPullParser parser = (XmlPullParser) newParser.invoke(create.newInstance((Object) xml));
        while (parser.next() != XmlPullParser.START_TAG) ;
        // The loop above stopped on the root element, so the parser, which also serves as an
        // AttributeSet, exposes that element's attributes, drawerData included, to the
        // constructor.
        menu = new DrawerMenuView(activity, (AttributeSet) parser);
    }

    @Test
    public void tappedItemReachesListenerWithItsPositionAndLabel() {
        List<String> clicks = new ArrayList<>();
        menu.setOnMenuClickListener((view, position) -> clicks.add(position + ":" + ((IconTextView) view).getTvText()));

        // Index 2 of the item row is the third drawerData entry, Exit, so the recorded string must
        // be 2:Exit.
        itemsOf(menu).getChildAt(2).performClick();

        assertEquals(1, clicks.size());
        assertEquals("2:Exit", clicks.get(0));
    }

    @Test
    public void ctrlViewOpensMenuAndTouchOutsideClosesIt() {
        FrameLayout root = new FrameLayout(activity);
        ImageView ctrl = new ImageView(activity);
        root.addView(menu, new FrameLayout.LayoutParams(400, 100));
        FrameLayout.LayoutParams ctrlLp = new FrameLayout.LayoutParams(50, 50);
        // The 300 px top margin puts the 50 x 50 control below the 100 px tall menu, so presses
        // near the control lie outside the menu.
        ctrlLp.topMargin = 300;
        root.addView(ctrl, ctrlLp);
        activity.setContentView(root);
        menu.setCtrlView(ctrl);
        // Running the main looper lets layout finish, so getLocationOnScreen gives the control's
        // laid-out position.
        shadowOf(Looper.getMainLooper()).idle();

        ctrl.performClick();
        assertTrue(menu.isOpen());
        // a press on the control itself is left to its own click
        int[] at = new int[2];
        ctrl.getLocationOnScreen(at);
        assertFalse(menu.isTouchOutsideHide(down(at[0] + 10, at[1] + 10)));
        assertTrue(menu.isOpen());

        // This point is 300 px right of the control's corner, past its 50 px width and below the
        // menu's 100 px height, so the menu hides and the call reports true.
        assertTrue(menu.isTouchOutsideHide(down(at[0] + 300, at[1] + 10)));
        assertFalse(menu.isOpen());
    }

    private static MotionEvent down(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    /**
     * Returns the first LinearLayout child that is not an IconTextView, which the test takes as
     * the row holding the items. IconTextView is excluded because it also passes the LinearLayout
     * check.
     */
    private static LinearLayout itemsOf(ViewGroup menu) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof LinearLayout && !(child instanceof IconTextView)) return (LinearLayout) child;
        }
        throw new AssertionError("no item row");
    }
}
