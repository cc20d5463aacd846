/*
 * Drives controller rumble through the input device's own vibrator. rumble() does nothing until
 * the static enable flag is set; otherwise it spawns a thread that waits startDelay ms, applies
 * the two motor strengths, waits duration ms, then applies zero to stop. The two 16-bit motor
 * values are folded into one 0–255 amplitude for a single vibrator, and the device path only runs
 * below Android 12.
 */
package com.briteto.roamtool.rt.misc;

import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;

import com.miretix.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ControllerRumbleManager  {

    /**
     * Shared by all callers and false by default, so every rumble request is dropped until
     * setIsEnable(true) is called.
     */
    public static boolean isEnable;

    // Latest rumble started per device id; only that request may send the stop call.
    private static final Map<Integer, Object> latestRequest = new HashMap<>();


    public static void setIsEnable(boolean enable) {
        isEnable = enable;
    }

    public static void rumble( InputDevice device,short startDelay,short duration, short lowFreqMotor,short highFreqMotor) {
        if (!isEnable) return;
        final Object token = new Object();
        // Each call gets its own thread, so the two sleeps never block the caller; an interrupt is
        // only printed, and the next step then runs at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Delays are short milliseconds, so at most 32767 ms each; a negative value
                    // makes Thread.sleep throw IllegalArgumentException, which is not caught here
                    // and ends the thread.
                    Thread.sleep(startDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (device != null) {
                    synchronized (latestRequest) {
                        latestRequest.put(device.getId(), token);
                    }
                }
                handleRumble(device,lowFreqMotor,highFreqMotor);
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (latestRequest) {
                    if (device == null || latestRequest.get(device.getId()) == token) {
                        handleRumble(device,(short)0,(short)0);
                    }
                }
            }
        }).start();



    }

    // 处理震动逻辑
    private static void handleRumble(InputDevice device, short lowFreqMotor, short highFreqMotor) {
        // 仅在Android S(12)以下版本使用InputDevice.getVibrator()
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && device != null) {
            // On Android 12 and later, or with a null device, nothing is sent, and that includes
            // the zero-strength stop request.
            Vibrator vibrator = device.getVibrator();
            rumbleSingleVibrator(vibrator, lowFreqMotor, highFreqMotor);
        }
    }

    // 单马达震动实现
    private static void rumbleSingleVibrator(Vibrator vibrator, short lowFreqMotor, short highFreqMotor) {
        // 将震动值转换为000-255（每8bit）
        short lowFreqMotorMSB = (short) ((lowFreqMotor >> 8) & 0xFF);
        short highFreqMotorMSB = (short) ((highFreqMotor >> 8) & 0xFF);

        // Weighted sum of the two high bytes, truncated to int. Low 0x8000 and high 0xFF00 give
        // 128*0.8 + 255*0.33 = 186.55, so 186; both motors at full give 288, which the next step
        // caps to 255.
        int vibrationHigh = (int) (((double) lowFreqMotorMSB )*0.8 +((double) highFreqMotorMSB )*0.33);

        // 按权重合成两个马达的强度并限制震动值最大为255
        int vibrationStrength = Math.min(255,vibrationHigh);

        Log.d("TAG",
                "rumbleSingleVibrator lowFreqMotorMSB:" + lowFreqMotorMSB +"" +
                        " highFreqMotorMSB:" + highFreqMotorMSB
        );
        // The zero call made after the duration of the latest request lands here and cancels the vibration.
        if (vibrationStrength == 0) {
            // 强度为0时停止震动
            vibrator.cancel();
        } else {
            // The one-shot lasts 60 s, so the strength holds until the stop call cancels it or
            // another rumble replaces it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // 如果可以的话使用VibrationEffect
                vibrator.vibrate(
                        VibrationEffect.createOneShot(60000, vibrationStrength),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .build()
                );
                LogUtil.d(" vibrator.vibrate");
            } else {
                // 回退至过时方法使用振动：
                // 以20ms为周期循环开关振动，按强度分配开启时长来模拟震动强度
                long vibrationLength = (long) (((double) vibrationStrength / 255) * 20);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                // Strength 128 gives (128/255)*20 = 10 ms on and 10 ms off; repeat index 0 loops
                // the pattern until cancel() is called.
                vibrator.vibrate(
                        new long[]{0, vibrationLength, 20 - vibrationLength},
                        0,
                        audioAttributes
                );
            }
        }
    }



}
