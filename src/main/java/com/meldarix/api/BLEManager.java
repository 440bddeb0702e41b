/*
 * Keeps one shared manager that scans for scales, matches advertised names against the registered
 * BleDevice handlers and opens one GATT connection. Initial must run before scanning, since
 * discovery and connecting use the stored context and callback without checks. Each scan result
 * goes through takeDevice, which reports a match to the manager callback and to its handler. The
 * first match found while no connection exists stops the scan and connects. One shared GATT
 * callback then sends status to the manager callback and other events to the connected handler
 * until unBindService drops it, and close lets a later scan connect again.
 */
package com.meldarix.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for the registered scale handlers, connects to the first scale found and hands each GATT
 * event to the handler bound to that connection and to the registered manager callback.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BLEManager {

    private static final BLEManager sInstance = new BLEManager();

    private Context mContext;
    // Called without a null check from takeDevice, connect and the GATT callback, so Initial must
    // have stored it before any scan reports a scale.
    private BleManagerCallback.bleManagerCallback mCallback;
    // Handlers in the order added. takeDevice takes the first whose name equals the advertised
    // name, so of two handlers with one name the later is never used.
    private final List<BleDevice> mDevices = new ArrayList<>();
    // Null accepts any address; otherwise it is an exact string comparison against the scanned
    // device's address.
    private String mBindMacAddress;

    // The open connection, and the handler and device it was opened for.
    private BluetoothGatt mBluetoothGatt;
    // Set together with mConnectedDevice in connect and cleared together in unBindService; the
    // GATT callbacks test only this one for null.
    private BleDevice mConnectedBleDevice;
    private BluetoothDevice mConnectedDevice;

    public static BLEManager getInstance() {
        return sInstance;
    }

    public void Initial(Context context, BleManagerCallback.bleManagerCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void clearAllDevice() {
        mDevices.clear();
    }

    public void addDevice(BleDevice device) {
        mDevices.add(device);
    }

    /**
     * While an address is bound, only the scale with that address is taken; an empty one clears it.
     */
    public void bindConnectMacAddress(String address) {
        mBindMacAddress = (address == null || address.isEmpty()) ? null : address;
    }

    public boolean isSupportBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The scan for API levels below 21.
     */
    public void scanLeDevice(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
        // The same mLeScanCallback instance goes to start and stop, which is how stop finds the
        // scan it ends.
        if (enable)
            adapter.startLeScan(mLeScanCallback);
        else
            adapter.stopLeScan(mLeScanCallback);
    }

    public void scanLeDevice21(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No scanner without an adapter, or while Bluetooth is off.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        if (enable)
            scanner.startScan(mScanCallback);
        else
            scanner.stopScan(mScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleDevice bleDevice = takeDevice(device, rssi, scanRecord);
            if (bleDevice != null) {
                scanLeDevice(false);
                connect(device, bleDevice);
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            BleDevice bleDevice = takeDevice(result.getDevice(), result.getRssi(),
                    record == null ? null : record.getBytes());
            if (bleDevice != null) {
                scanLeDevice21(false);
                connect(result.getDevice(), bleDevice);
            }
        }
    };

    /**
     * Reports a scale whose name is registered and, while an address is bound, whose address is
     * that one. Returns its handler when no connection is open yet, so the caller connects it.
     */
    private BleDevice takeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Unnamed advertisers are dropped before the binding check, so they never produce a
        // discover event.
        String name = device.getName();
        // Example: bound to AA:BB:CC:DD:EE:02, a scale at AA:BB:CC:DD:EE:01 with a registered name
        // returns null here and is not even reported.
        if (name == null || (mBindMacAddress != null && !mBindMacAddress.equals(device.getAddress())))
            return null;
        for (BleDevice bleDevice : mDevices) {
            if (name.equals(bleDevice.getName())) {
                // Both callbacks hear every matching advertisement, also while a connection is
                // open; only the return value depends on the connection.
                mCallback.onDiscoverDevice(device, rssi, scanRecord);
                bleDevice.getCallback().onDiscoverDevice(device, rssi, scanRecord);
                // Example: a second matching scale seen after connectGatt has returned is reported
                // but gets null, so the scan callback does not connect it.
                return mBluetoothGatt == null ? bleDevice : null;
            }
        }
        return null;
    }

    private void connect(BluetoothDevice device, BleDevice bleDevice) {
        // The pair is stored before connectGatt because the GATT callbacks read it to find where
        // events go.
        mConnectedBleDevice = bleDevice;
        mConnectedDevice = device;
        mCallback.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTING, 0);
        // autoConnect false asks for a direct connection. Once this field is non-null, takeDevice
        // hands out no handler until close clears it.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnectDevice() {
        // Only disconnects; mBluetoothGatt stays set, so scans cannot connect again until close
        // runs.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * Closes the connection and forgets it, so that a later scan can connect again.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Releases the handler and device that the connection bound; GATT events stop reaching them.
     */
    public void unBindService() {
        mConnectedBleDevice = null;
        mConnectedDevice = null;
    }

    // One instance serves every connection. It finds the handler through mConnectedBleDevice and
    // mConnectedDevice, not through the gatt argument.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // After unBindService even status changes go unreported.
            if (mConnectedBleDevice == null)
                return;
            // A failed status wins over newState: the manager gets BLE_ERROR with the status code
            // and the handler hears nothing.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallback.onUpdateStatus(mConnectedDevice, BluetoothStatus.BLE_ERROR, status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Order: manager status, then the handler's connect event, then service discovery,
                // whose result arrives in onServicesDiscovered.
                mCallback.onUpdateStatus(mConnectedDevice, BluetoothStatus.BLE_STATUS_CONNECTED, 0);
                mConnectedBleDevice.getCallback().onConnectDevice(mConnectedDevice);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the handler hears first and the manager second, the reverse of the
                // connect order.
                mConnectedBleDevice.getCallback().onDisconnectDevice(mConnectedDevice);
                mCallback.onUpdateStatus(mConnectedDevice, BluetoothStatus.BLE_STATUS_DISCONNECTED, 0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mConnectedBleDevice != null)
                mConnectedBleDevice.getCallback().onDiscoverCharacteristicsForService(gatt,
                        mConnectedDevice, gatt.getServices());
        }

        // From API 33 the value comes as an argument; the handler reads it from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            // Delegates so that both overloads reach the handler through one path.
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // A fresh BleManagerCallback wraps mCallback for each event, so whatever the handler
            // decodes goes to the registered manager callback.
            if (mConnectedBleDevice != null)
                mConnectedBleDevice.getCallback().onUpdateValueForCharacteristic(gatt,
                        mConnectedDevice, characteristic, new BleManagerCallback(mCallback));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            characteristic.setValue(value);
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Read results take the notification path, so the handler cannot tell a read from a
            // change, and the status is not passed on.
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (mConnectedBleDevice != null)
                mConnectedBleDevice.getCallback().onReceiveCharacteristicWrite(gatt, characteristic,
                        mConnectedDevice);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mConnectedBleDevice != null)
                mConnectedBleDevice.getCallback().onReceiveDescriptorWrite(gatt, descriptor,
                        mConnectedDevice);
        }
    };
}
