/*
 * Exercises CacheManager on Robolectric's application context: a stored list of all layouts, a
 * recent-layout list built from updates, a last layout per game, and string and boolean settings
 * with their defaults. setUp calls CacheManager.init before each test, so every other call runs on
 * an initialised manager. The null checks on first read expect that nothing recent and no per-game
 * layout is stored when a test starts.
 */
package com.briteto.roamtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.briteto.roamtool.bean.CustomLayoutBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManagerTest {

    @Before
    public void setUp() {
        CacheManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a layout entry with only the id, name and pad flag set; the tests compare entries by
     * these fields or by their JSON.
     */
    private static CustomLayoutBean.Program program(int id, String name, boolean pad) {
        CustomLayoutBean.Program p = new CustomLayoutBean.Program();
        p.setId(id);
        p.setProgramName(name);
        p.setGamePad(pad);
        return p;
    }

    @Test
    public void layoutStoreKeepsAllRecentAndPerGameLayouts() {
        CustomLayoutBean all = new CustomLayoutBean();
        all.getProgramList().add(program(1, "pad", true));
        all.getProgramList().add(program(2, "keys", false));
        CacheManager.putAllLayouts(all);
        // Compares the JSON of the second entry, so the check covers every field toJson writes
        // rather than object identity.
        assertEquals(all.getProgramList().get(1).toJson(), CacheManager.getAllLayouts().getProgramList().get(1).toJson());

        assertNull(CacheManager.getRecentLayouts());
        CacheManager.updateRecentLayout(program(1, "pad", true));
        CacheManager.updateRecentLayout(program(2, "keys", false));
        // Re-adding id 1 after id 2: the asserts below expect two entries with "pad" first, so a
        // repeat is not duplicated and the latest update moves to index 0.
        CacheManager.updateRecentLayout(program(1, "pad", true));
        CustomLayoutBean recent = CacheManager.getRecentLayouts();
        assertEquals(2, recent.getProgramList().size());
        assertEquals("pad", recent.getProgramList().get(0).getProgramName());

        assertNull(CacheManager.loadGameLastLayout("g1"));
        CacheManager.saveGameLastLayout("g1", program(2, "keys", false));
        CustomLayoutBean.Program last = CacheManager.loadGameLastLayout("g1");
        assertEquals(2, last.getId());
        // The false pad flag set by program(2, ...) survives the save and load round trip.
        assertTrue(!last.isGamePad());
    }

    @Test
    public void settingsReadBackWithDefaultsTheCallersParse() {
        // Before any put, this key already reads back as a string that parses to 1, so callers can
        // parse it without a null check.
        assertEquals(1, Integer.parseInt(CacheManager.getConfig("right_joystick_delicacy")));
        // Only checks that the face level default parses as an integer; a NumberFormatException
        // would fail the test.
        Integer.parseInt(CacheManager.getFaceLevel());
        CacheManager.putConfig("right_joystick_delicacy", String.valueOf(7));
        assertEquals(7, Integer.parseInt(CacheManager.getConfig("right_joystick_delicacy")));
        // The second argument is the default returned while nothing is stored; once false is
        // stored it no longer applies.
        assertTrue(CacheManager.getGameSet("virtualButtonShow", true));
        CacheManager.putGameSet("virtualButtonShow", false);
        assertTrue(!CacheManager.getGameSet("virtualButtonShow", true));
    }
}
