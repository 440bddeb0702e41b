/*
 * Events a GoldenBLEDeviceManager delivers to the app: connection changes, with library errors
 * arriving as BLE_STATUS_DISCONNECTED, discovered devices, debug logs, validated weight readings,
 * and Bluetooth unavailable or unsupported notices, which are sent only as false and 100 ms late.
 */
package com.meldarix.weightscale.api;

import android.bluetooth.BluetoothDevice;

import com.meldarix.api.BluetoothStatus;

public interface GoldenBLEDeviceManagerCallback {

    void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int error_no);

    void onDiscoverDevice(BluetoothDevice device);

    void showLogMessage(String message);

    void onReceiveMeasurementData(BluetoothDevice device, WeightData wdata);

    void onBluetoothAvailable(boolean isAvailable);

    void onSupootBluetooth(boolean isSupport);

}
