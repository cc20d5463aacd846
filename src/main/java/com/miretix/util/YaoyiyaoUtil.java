/*
 * Detects a shake with the accelerometer. register picks one of two listeners depending on the SDK
 * level, and both send events to handleSensorEvent. That method calls onFinish once any axis
 * reaches ±threshold, then ignores readings for two seconds. unregister has to follow register,
 * because sensorManager stays null until then.
 */
package com.miretix.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

public class YaoyiyaoUtil {

    private static SensorManager sensorManager;

    //摇一摇感应值
    private static int threshold;

    private static OnYaoyiyaoListener listener;

    /**
     * 已经进行摇动
     */
    private static boolean onShaking = false;

    public static void register(Context context, int threshold, OnYaoyiyaoListener onListener){
        YaoyiyaoUtil.threshold = threshold;
        YaoyiyaoUtil.listener = onListener;
        //获取系统服务 SENSOR_SERVICE 即传感器服务
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null){
            // 对于安卓版本7.0以上和以下不同的处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(sensorListener2, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            }

        }
    }

    public static void unregister(){
        // Has to take the same SDK branch as register, or it removes a listener that was never
        // added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sensorManager.unregisterListener(sensorListener);
        } else {
            sensorManager.unregisterListener(sensorListener2);
        }
    }

    /**
     * 传感器监听对象   Android 7及以上
     */
    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * 传感器监听对象   Android 7之下
     */
    private static final SensorEventListener2  sensorListener2 = new SensorEventListener2() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onFlushCompleted(Sensor sensor) {

        }
    };

    /**
     * 通过回调到方法的sensorEvent 判断监听摇一摇是否进行
     */
    private static void handleSensorEvent(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float[] values = sensorEvent.values;//x,y,z轴加速度
        float x = values[0]; // x轴方向的重力加速度
        float y = values[1]; // y轴方向的重力加速度
        float z = values[2]; // z轴方向的重力加速度

        // 没正处于摇一摇状态，且达到敏感值的时候则开始摇一摇
        if (!onShaking && (x >= threshold || x <= -threshold || y >= threshold || y <= -threshold
                || z >= threshold || z <= -threshold)) {
            // 标记为已摇
            onShaking = true;
            // 回调监听
            if (listener != null) {
                listener.onFinish();
            }

            // 启用定时任务，延迟2秒后继续检测摇晃，防止1次摇晃多次触发
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShaking = false;
                }
            }, 2000);
        }
    }

    public interface OnYaoyiyaoListener {
        void onFinish();
    }
}
