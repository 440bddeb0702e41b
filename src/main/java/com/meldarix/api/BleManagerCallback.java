/*
 * Wraps a bleManagerCallback so that a scale handler gets an object it can forward decoded results
 * through. Of the interface's methods, the wrapper exposes only log messages and weight readings.
 */
package com.meldarix.api;

import android.bluetooth.BluetoothDevice;

/**
 * Wraps the callback registered with BLEManager, so that a scale handler can hand its results on.
 */
public class BleManagerCallback {

    public interface bleManagerCallback {

        /**
         * From BLEManager, error_no is 0 for connecting, connected and disconnected, and the GATT
         * status for BLE_ERROR.
         */
        void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int error_no);

        void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData data);

        void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData data);

        void onReceiveLogMessage(String message);

        void onReceiveEcgMeasurementData(BluetoothDevice device, int type, byte[] data);

        void onReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData data);

        void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData data);

        void onReceiveSPO2MeasurementData(BluetoothDevice device, SPO2Data data);

        void onReceiveSPO2PlethWave(int value);
    }

    private final bleManagerCallback mCallback;

    /**
     * BLEManager builds one of these for each characteristic event, around its registered
     * callback.
     */
    public BleManagerCallback(bleManagerCallback callback) {
        mCallback = callback;
    }

    public void doReceiveLogMessage(String message) {
        mCallback.onReceiveLogMessage(message);
    }

    /**
     * Hands the handler's device and reading straight to the registered callback.
     */
    public void doReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData data) {
        mCallback.onReceiveWeightScaleMeasurementData(device, data);
    }
}
