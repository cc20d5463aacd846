/*
 * Drives ApiRequest's add and update calls for gamepad layouts against StandInServer and checks
 * that the layout list CacheManager keeps afterwards reflects them. setUp starts the server,
 * initialises CacheManager and registers ApiRequest's response handling, in that order, before any
 * request is made. Replies arrive asynchronously, so the test polls the cache through await, which
 * runs the main looper between checks.
 */
package com.briteto.roamtool.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.miretix.okhttplib.OkhttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** ApiRequest's calls get their replies from the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {

    @Before
    public void setUp() {
        StandInServer.start();
        CacheManager.init(RuntimeEnvironment.getApplication());
        ApiRequest.getInstance().registerResponseResult();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.stop();
        // Clears OkhttpRequest's static instance by reflection, so the next test's setUp does not
        // reuse the client built during this one.
        Field instance = OkhttpRequest.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A layout added and then renamed comes back in the cached list under its server id. */
    @Test
    public void addedAndRenamedLayoutIsCachedFromTheServerList() throws Exception {
        RtConstants.userToken = "layout-user";
        CustomLayoutBean.Program program = new CustomLayoutBean.Program();
        program.setProgramName("racing");
        program.setGamePad(true);
        List<Integer> ids = new CopyOnWriteArrayList<>();
        ApiRequest.getInstance().addGamePadLayout("racing", program.toJson(), ids::add);
        // Waits until the callback has delivered the new id and the cache also holds an entry with
        // that id, since both are checked together below.
        await(() -> ids.size() == 1 && cachedName(ids.get(0)) != null);
        assertEquals("racing", cachedName(ids.get(0)));
        // Id 7 named "Star Racer" comes from the list the server returns, so the cache is filled
        // from that list, not only from the added layout.
        assertEquals("Star Racer", cachedName(7));

        // The update carries the server-assigned id, which is how cachedName finds the same entry
        // again.
        program.setId(ids.get(0));
        program.setProgramName("racing 2");
        ApiRequest.getInstance().updateGamePadLayout(program, s -> { });
        await(() -> "racing 2".equals(cachedName(ids.get(0))));
    }

    /**
     * Linear search of the cached list by id; it returns null when no entry has that id, which
     * await treats as not done yet.
     */
    private static String cachedName(int id) {
        for (CustomLayoutBean.Program p : CacheManager.getAllLayouts().getProgramList()) {
            if (p.getId() == id) {
                return p.getProgramName();
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of looper idling plus a 10 ms sleep, roughly ten seconds, stopping as
        // soon as the condition holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Re-checks after the loop so that a condition never met fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
