/*
 * Checks ControllerManager.isController on Robolectric input devices built with a chosen name,
 * source mask and vendor and product ids. The keyword deny list is static state set through
 * setHandleBlackList, so clearBlackList empties it after each test to keep one test's keywords out
 * of the next.
 */
package com.briteto.roamtool.input.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.InputDevice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerManagerTest {

    @After
    public void clearBlackList() {
        ControllerManager.setHandleBlackList(new ArrayList<>());
    }

    /** A gamepad counts until a server keyword names it; a keyboard never does. */
    @Test
    public void blackListKeywordRejectsAGamepad() {
        InputDevice pad = device("BT Remote Gamepad", InputDevice.SOURCE_GAMEPAD, 1, 2);
        assertTrue(ControllerManager.isController(pad));
        // A keyboard source is rejected even while no keyword list is set.
        assertFalse(ControllerManager.isController(device("USB Keyboard", InputDevice.SOURCE_KEYBOARD, 1, 3)));

        // The second entry has no key_word; the asserts below show it neither breaks the check nor
        // rejects every device.
        ArrayList<HandleBlack> keywords = new Gson().fromJson("[{\"key_word\":\"Remote\"},{}]",
                new TypeToken<ArrayList<HandleBlack>>() { }.getType());
        ControllerManager.setHandleBlackList(keywords);
        // The name contains "Remote", so the device accepted above is now rejected.
        assertFalse(ControllerManager.isController(pad));
        assertTrue(ControllerManager.isController(device("Wireless Gamepad", InputDevice.SOURCE_GAMEPAD, 1, 2)));
    }

    /** The allow list wins over every deny rule; the vendor/product deny list over the sources. */
    @Test
    public void allowAndVendorListsComeBeforeSources() {
        ControllerManager.setHandleBlackList(new Gson().fromJson("[{\"key_word\":\"BM763\"}]",
                new TypeToken<ArrayList<HandleBlack>>() { }.getType()));
        // Accepted despite a keyboard source and a name matching the BM763 keyword, so the vendor
        // 6473 and product 1026 pair is allowed ahead of both rules.
        assertTrue(ControllerManager.isController(device("BM763RF24G", InputDevice.SOURCE_KEYBOARD, 6473, 1026)));
        // Rejected by its name alone: vendor 1 and product 2 pass for the other gamepads in this
        // class.
        assertFalse(ControllerManager.isController(device("eventserver1", InputDevice.SOURCE_GAMEPAD, 1, 2)));
        // Rejected by its vendor 1046 and product 1538, although its source is a gamepad and no
        // keyword matches.
        assertFalse(ControllerManager.isController(device("Game Pad", InputDevice.SOURCE_GAMEPAD, 1046, 1538)));
    }

    private static InputDevice device(String name, int sources, int vendorId, int productId) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ShadowInputDevice shadow = shadowOf(device);
        shadow.setVendorId(vendorId);
        shadow.setProductId(productId);
        // The source mask goes into the device's mSources field by reflection, alongside the ids
        // set through the shadow.
        ReflectionHelpers.setField(device, "mSources", sources);
        return device;
    }
}
