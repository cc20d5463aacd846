/*
 * Checks ControllerRumbleManager against a pad whose vibrator is the application's shadowed
 * Vibrator. With rumble enabled and SDK_INT forced to Android 11, it plays a one-shot vibration
 * and later cancels it. When disabled, or at the runner's own SDK level, it sends nothing. Both
 * the SDK level and the enable flag are static, so tearDown puts them back after every test.
 */
package com.briteto.roamtool.rt.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.InputDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerRumbleManagerTest {
    private final int sdk = Build.VERSION.SDK_INT;
    private InputDevice pad;
    private ShadowVibrator padVibrator;

    @Before
    public void setUp() {
        // The pad's own vibrator stands in as the system one, whose shadow records what it is asked.
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        ReflectionHelpers.setField(pad, "mVibrator", vibrator);
        padVibrator = Shadow.extract(vibrator);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ControllerRumbleManager.setIsEnable(false);
    }

    @Test
    public void rumbleFoldsBothMotorsIntoOneAmplitudeThenStops() throws Exception {
        // the pad's vibrator is driven only below Android 12
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        ControllerRumbleManager.setIsEnable(true);
        ControllerRumbleManager.rumble(pad, (short) 0, (short) 50, (short) 0x8000, (short) 0xFF00);
        // The stop comes asynchronously, so this polls up to 100 times at 50 ms, about 5 s, before
        // asserting.
        for (int i = 0; i < 100 && !padVibrator.isCancelled(); i++) Thread.sleep(50);
        assertTrue(padVibrator.isCancelled());
        // 128 * 0.8 + 255 * 0.33 = 186.55 -> 186, held for 60 s until the stop call
        Object expected = ((VibrationEffect.Composed) VibrationEffect.createOneShot(60000, 186)).getSegments();
        // ShadowVibrator keeps the last effect's segments in a static field, so the expected
        // one-shot is compared segment by segment.
        assertEquals(expected, ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
    }

    @Test
    public void rumbleIsDroppedWhenDisabledOrOnAndroid12AndLater() throws Exception {
        // The first call runs at the runner's SDK level with rumble enabled; the second runs at
        // Android 11 with rumble disabled.
        ControllerRumbleManager.setIsEnable(true);
        ControllerRumbleManager.rumble(pad, (short) 0, (short) 0, (short) 0x7fff, (short) 0x7fff);
        // Each sleep gives any asynchronous vibration time to reach the vibrator before the final
        // checks.
        Thread.sleep(300);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        ControllerRumbleManager.setIsEnable(false);
        ControllerRumbleManager.rumble(pad, (short) 0, (short) 0, (short) 0x7fff, (short) 0x7fff);
        Thread.sleep(300);
        assertFalse(padVibrator.isVibrating());
        // Not being cancelled either shows that neither call reached the vibrator, not even to
        // stop it.
        assertFalse(padVibrator.isCancelled());
    }
}
