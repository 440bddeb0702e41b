/*
 * Stand-in for a body-composition scale, played on Robolectric's Bluetooth shadows for the tests and
 * the example; the real scale is a device and is not rebuilt. Given a name, an address, a weight and
 * an impedance, it advertises on the scan that the SDK started, serves service 000078a2 with
 * characteristics 8a21 (indicate) and 8a81 (write), answers the connection, and once indications are
 * on and 0x02 is written to 8a81 it sends one measurement indication built from those values.
 */
package com.meldarix.weightscale.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class ScaleStandIn {

    private static final UUID SERVICE = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final byte[] packet = new byte[17];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private boolean indicating;

    public ScaleStandIn(String name, String address, double weightKg, double impedanceOhm) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answer);
        encode(1, weightKg);
        encode(13, impedanceOhm);
    }

    /** Weight in bytes 1-4 and impedance in bytes 13-16: value x 100 as a 24-bit mantissa, exponent byte 256 - 2. */
    private void encode(int offset, double value) {
        long mantissa = Math.round(value * 100);
        packet[offset] = (byte) mantissa;
        packet[offset + 1] = (byte) (mantissa >> 8);
        packet[offset + 2] = (byte) (mantissa >> 16);
        packet[offset + 3] = (byte) (256 - 2);
    }

    /** One advertisement to every scan that is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The connection that the SDK opened last, or null. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    private void answer(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        // The scale sees what the SDK writes: the SDK's callback stays behind this one.
        BluetoothGattCallback sdk = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                indicating = NOTIFY.equals(descriptor.getCharacteristic().getUuid())
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                sdk.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                sdk.onCharacteristicWrite(g, characteristic, status);
                if (indicating && WRITE.equals(characteristic.getUuid())
                        && Arrays.equals(characteristic.getValue(), new byte[] {0x02})) {
                    handler.post(() -> sdk.onCharacteristicChanged(g, notify, packet.clone()));
                }
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }
}
