/*
 * Callbacks from a Bluetooth Low Energy helper for scan results, connection state, discovered
 * services, characteristic changes and the adapter being turned on or off.
 */
package com.miretix.myinterface;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

/**
 * 低功耗蓝牙回调
 */
public interface OnBltBleListener {
    /**
     * @param state 1扫描中 0扫描结束
     */
    void onScanResult(ArrayList<BluetoothDevice> devices, int state);

    void onConnectState(int state);

    void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onTurnState(boolean isOn);
}
