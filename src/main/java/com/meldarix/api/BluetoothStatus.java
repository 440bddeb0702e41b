/*
 * Statuses BLEManager reports; there, only BLE_ERROR comes with a nonzero code.
 */
package com.meldarix.api;

public enum BluetoothStatus {
    BLE_STATUS_CONNECTING,
    BLE_STATUS_CONNECTED,
    BLE_STATUS_DISCONNECTED,
    BLE_ERROR
}
