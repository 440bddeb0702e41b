/*
 * Declares bleDeviceCallback, the events BLEManager delivers to a registered scale handler:
 * matching advertisements, connect and disconnect, discovered services, characteristic values and
 * write confirmations.
 */
package com.meldarix.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleDeviceCallback {

    /**
     * The events that BLEManager hands to the handler of the scale it connected.
     */
    public interface bleDeviceCallback {

        /**
         * Called for every advertisement with the handler's name, also while a connection is open.
         */
        void onDiscoverDevice(BluetoothDevice bleDevice, int rssi, byte[] scanRecord);

        void onConnectDevice(BluetoothDevice device);

        void onDisconnectDevice(BluetoothDevice device);

        void onDiscoverCharacteristicsForService(BluetoothGatt bleGatt, BluetoothDevice device,
                                                 List<BluetoothGattService> gattServices);

        /**
         * callback wraps the manager's registered callback; the handler passes decoded results on
         * through it.
         */
        void onUpdateValueForCharacteristic(BluetoothGatt bleGatt, BluetoothDevice device,
                                            BluetoothGattCharacteristic gattCharacteristic,
                                            BleManagerCallback callback);

        /**
         * Neither write event carries the GATT status.
         */
        void onReceiveCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          BluetoothDevice device);

        void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      BluetoothDevice device);
    }
}
