/*
 * Drives YaoyiyaoUtil with synthetic accelerometer readings through Robolectric's sensor shadow
 * and counts the callbacks. The first reading over the threshold fires, and another within two
 * seconds does not. One after the clock moves on fires again, and none fires after unregister.
 */
package com.miretix.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YaoyiyaoUtilTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    private void shake(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void aShakePastTheThresholdFiresOnceEveryTwoSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        sensors = Shadows.shadowOf(app.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the shadow sensor lets the sensor manager offer an accelerometer for
        // YaoyiyaoUtil to listen to.
        sensors.addSensor(accelerometer);
        int[] shakes = {0};
        YaoyiyaoUtil.register(app, 15, () -> shakes[0]++);

        // Every axis stays under 15 here (the largest is 14.9), though the vector length is about
        // 18.1.
        shake(3, 9.8f, 14.9f);
        assertEquals(0, shakes[0]);
        shake(20, 0, 0);
        shake(0, -25, 0);
        assertEquals(1, shakes[0]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds have passed, and a reading of exactly -15 on one axis is expected to count
        // as reaching the threshold of 15.
        shake(0, 0, -15);
        assertEquals(2, shakes[0]);

        // Letting the two seconds lapse first means the unchanged count below can only come from
        // unregister, not from the waiting period.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        YaoyiyaoUtil.unregister();
        shake(30, 30, 30);
        assertEquals(2, shakes[0]);
    }
}
