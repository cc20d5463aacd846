/*
 * Wraps Android Bluetooth LE behind static state shared by every method and callback. init must
 * run first: it stores the Context and the default adapter, and most later calls use both.
 * scanLeDevice(true) collects each distinct device and reports the growing list. A Timer stops the
 * scan after scanPeriod milliseconds. connect stops any scan and opens a GATT connection.
 * gattCallback then discovers services and enables notifications on every characteristic. All
 * results go to the single OnBltBleListener, so it should be set before scanning or connecting.
 */
package com.miretix.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.miretix.myinterface.OnBltBleListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙操作工具
 *
 */
public class BluetoothBleUtil {
    /**
     * Set only by init; used by registerReceiver, unregisterReceiver and connectGatt.
     */
    private static Context context;                //上下文，调用方提供
    private static BluetoothAdapter adapter;    //蓝牙适配器
    private static BluetoothLeScanner scanner;                //扫描器
    private static boolean scanning;        //是否在扫描中
    /**
     * Created lazily in scanLeDevice and cleared when each new scan starts. The same instance is
     * passed to the listener on every report.
     */
    private static ArrayList devices;        //搜到的设备
    private static BluetoothStateReceiver stateReceiver;    //蓝牙广播接收器
    private static OnBltBleListener listener;    //监听器
    /**
     * Set in connect just before connectGatt, so that a repeat request for the same connected
     * device can be skipped.
     */
    private static String address = ""; //当前连接设备的地址
    private static BluetoothGatt gatt;    //负责连接
    /**
     * Holds the last BluetoothProfile STATE_* value from onConnectionStateChange; it starts at 0,
     * which equals STATE_DISCONNECTED.
     */
    private static int connectionState;        //连接状态
    private static boolean connected;    //是否已连接
    /**
     * In milliseconds: with 10000, a scan started by scanLeDevice(true) is stopped by the timer 10
     * seconds later unless stopped earlier.
     */
    private static int scanPeriod = 10000;    //扫描的时长
    private static Timer scanTimer;    //扫描定时器
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    /**
     * 扫描回调
     */
    private static ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // A device is usually seen many times during one scan. BluetoothDevice equality
            // compares addresses, so each device is added once and the listener hears only when
            // the list grows. Flag 1 marks a report during the scan; flag 0 marks the final one.
            synchronized (BluetoothBleUtil.class) {
                if (!devices.contains(device)) {
                    devices.add(device);
                    listener.onScanResult(devices, 1);
                }
            }
        }
    };

    /*
     * Manages Bluetooth connection callbacks.
     */
    private static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {

            // Only notifications that carry a value are forwarded.
            if (characteristic.getValue() != null) {
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        // Read and write completions are not passed to the listener.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            synchronized (descriptorQueue) {
                descriptorQueue.poll();
                BluetoothGattDescriptor next = descriptorQueue.peek();
                if (next != null) {
                    gatt.writeDescriptor(next);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Stored before branching so that connect() can compare against the latest state.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is asynchronous; its result arrives in onServicesDiscovered, which
                // enables notifications.
                gatt.discoverServices();
                connected = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // The GATT client is closed on disconnect, so reconnecting needs a fresh
                // connectGatt in connect().
                gatt.close();
            }
            // Every new state is forwarded, including intermediate ones, after the connected flag
            // has been updated.
            listener.onConnectState(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is not reported to the listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (descriptorQueue) {
                    descriptorQueue.clear();
                }
                for (BluetoothGattService eService : BluetoothBleUtil.gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : eService
                            .getCharacteristics()) {
                        // Called once per characteristic across all services. For example, 2
                        // services with 3 characteristics each give 6 listener calls and 6 enable
                        // attempts.
                        listener.onServicesDiscovered(BluetoothBleUtil.gatt,
                                characteristic);
                        enableNotifications(characteristic, true);
                    }
                }
            }
        }

        // Here gatt is the class's static connection. Descriptors are written only after local
        // notification delivery has been switched on successfully.
        public void enableNotifications(BluetoothGattCharacteristic characteristic,
                                        boolean enable) {
            if (gatt.setCharacteristicNotification(characteristic, enable)) {
                List<BluetoothGattDescriptor> descriptors = characteristic
                        .getDescriptors();
                if (descriptors != null && (descriptors.size() > 0)) {
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (!CLIENT_CONFIG.equals(descriptor.getUuid())) {
                            continue;
                        }
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        synchronized (descriptorQueue) {
                            descriptorQueue.add(descriptor);
                            if (descriptorQueue.size() == 1) {
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * 连接指定地址的设备
     * 连接结果会在状态监听器中存在
     *
     * @param address 要连接设备的地址
     */
    public static void connect(String address) {
        // A null or blank address acts as a disconnect request. When connected it disconnects and
        // clears the scan list; the close then happens in onConnectionStateChange.
        if (address == null || address.trim().equals("")) {
            if (gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
                gatt.disconnect();
                devices.clear();
            }
            return;
        }

        // Same address and already connected: nothing to do.
        if (BluetoothBleUtil.address != null && BluetoothBleUtil.address.equals(address)
                && connectionState == BluetoothProfile.STATE_CONNECTED) {
            return;
        }

        // When switching devices, the old GATT client is closed before a new one is opened.
        if (gatt != null) {
            gatt.close();
        }

        // Stopping a running scan also sends the listener its final report with flag 0.
        scanLeDevice(false);

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }
        // The address is recorded only once a device object has been obtained.
        BluetoothBleUtil.address = address;
        // autoConnect false requests a direct connection; the outcome arrives through
        // gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * 打开关闭蓝牙
     *
     * @param on 打开为true，关闭为false
     */
    public static void enable(boolean on) {
        // Toggles only when the state differs. The change completes asynchronously and is reported
        // through BluetoothStateReceiver, if that receiver is registered.
        if (on) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
        } else {
            if (adapter.isEnabled()) {
                adapter.disable();
            }
        }
    }

    /**
     * 初始化
     *
     * @param c 上下文
     * @return 判断设备是否支持BLE，支持为true，否则为false
     */
    public static boolean init(Context c) {
        // The context is stored before the feature check, so it is kept even when this returns
        // false.
        context = c;

        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // The adapter is fetched once; later init calls reuse it.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否已连接
     */
    public static boolean isConnected() {
        // Updated only by connection callbacks, so it stays false until the first STATE_CONNECTED.
        return connected;
    }

    /**
     * 判断蓝牙设备是否已打开
     */
    public static boolean isEnabled() {
        // Requires a successful init, since adapter is set there.
        return adapter.isEnabled();
    }

    /**
     * 蓝牙状态变化
     */
    private static class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only adapter on/off changes reach the listener; the other actions registered in
            // registerBroadcast fall through.
            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default ERROR and the turning-on/turning-off states match no case and are
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        listener.onTurnState(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        listener.onTurnState(true);
                        break;
                }
            }
        }
    }

    /**
     * 注册蓝牙广播
     */
    public static void registerBroadcast() {
        // The receiver instance is created once and reused on later registrations.
        if (stateReceiver == null) {
            stateReceiver = new BluetoothStateReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Uses the context from init, so init must have run.
        context.registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * 开始/停止扫描
     * 扫描结果会在扫描监听器中
     */
    public static synchronized void scanLeDevice(boolean enable) {
        // Does nothing while the adapter is missing or off, including stop requests.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        if (devices == null) {
            devices = new ArrayList<>();
        }

        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }

        if (enable) {
            // A repeated start is ignored, so the list is not cleared in the middle of a scan.
            if (scanning) {
                return;
            }
            scanning = true;
            devices.clear();
            scanner.startScan(scanCallback);

            // Cancels any earlier timer, so only one automatic stop is ever pending.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer.purge();
            }

            // The stop task runs on this timer's thread, so that final listener call is made from
            // that thread.
            scanTimer = new Timer("scanTimer", false);
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timeout path mirrors a manual stop: it clears the flag, sends the final
                    // report with 0, then stops the scan.
                    synchronized (BluetoothBleUtil.class) {
                        if (!scanning) {
                            return;
                        }
                        scanning = false;
                        listener.onScanResult(devices, 0);
                        scanner.stopScan(scanCallback);
                    }
                }
            }, scanPeriod);
        } else {
            // A stop while not scanning does nothing, so the final report is not sent twice.
            if (!scanning) {
                return;
            }
            scanning = false;
            listener.onScanResult(devices, 0);
            scanner.stopScan(scanCallback);
            // Cancels the pending timeout so it cannot send a second final report.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer.purge();
            }
        }
    }

    /**
     * 设置监听器
     */
    public static void setOnBluetoothBleListener(OnBltBleListener l) {
        // Only one listener is held; each call replaces the previous one.
        listener = l;
    }

    /**
     * 取消注册蓝牙广播
     */
    public static void unRegisterBroadcast() {
        // Must follow registerBroadcast on the same context.
        context.unregisterReceiver(stateReceiver);
    }
}
