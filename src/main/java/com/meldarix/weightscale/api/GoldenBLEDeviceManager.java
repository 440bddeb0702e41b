/*
 * Wraps the object returned by BLEManager.getInstance() for body-composition scales. The
 * constructor hands it the internal bleCallBack listener. Each scanLeDevice call re-registers four
 * scale models with the stored user profile, then starts or stops a scan. The listener forwards
 * connection events and turns each weight reading into a WeightData with a validation code. Call
 * setUserInfo before scanLeDevice: the profile is copied into the device objects only when a scan
 * is set up, and it is range-checked again when each reading arrives.
 */
package com.meldarix.weightscale.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.weightscale.GSH231BleDevice;
import com.meldarix.weightscale.GSH232BleDevice;
import com.meldarix.weightscale.WS0202B00000000BleDevice;
import com.meldarix.weightscale.WS0202B0001BleDevice;
import com.notproguard.NotProguard;

@NotProguard
public class GoldenBLEDeviceManager {

    /**
     * Receiver of every forwarded event; each forward checks it for null first, so a null callback
     * silently drops events.
     */
    private GoldenBLEDeviceManagerCallback mDeviceCallback;
    /**
     * Gates forwarding of library log messages in onReceiveLogMessage; off until
     * setDebugMode(true).
     */
    private Boolean debugMode = false;
    /**
     * Instance from BLEManager.getInstance(); all scanning, connecting and closing goes through
     * it.
     */
    private BLEManager bleManager;

    public GoldenBLEDeviceManager(Context context, GoldenBLEDeviceManagerCallback callback) {
        mDeviceCallback = callback;

        bleManager = BLEManager.getInstance();
        // bleCallBack is a field initializer, so it is already built when the constructor body
        // runs and is never passed here as null.
        bleManager.Initial(context, bleCallBack);

    }

    /**
     * Runs at the start of every scanLeDevice call, even when stopping, so the profile from the
     * latest setUserInfo reaches the devices; the list is cleared before the same four models are
     * added back.
     */
    private void setupBleDevice() {
        if (bleManager == null) {
            return;
        }
        bleManager.clearAllDevice();
        WS0202B00000000BleDevice btLS202 = new WS0202B00000000BleDevice();
        // The device setUserInfo takes sex, age, height, unlike this class's setUserInfo(height,
        // sex, age).
        btLS202.setUserInfo(_sex, _age, _tall);

        WS0202B0001BleDevice btLS202B0001 = new WS0202B0001BleDevice();
        btLS202B0001.setUserInfo(_sex, _age, _tall);

        GSH231BleDevice gsh231 = new GSH231BleDevice();
        gsh231.setUserInfo(_sex, _age, _tall);

        GSH232BleDevice gsh232 = new GSH232BleDevice();
        gsh232.setUserInfo(_sex, _age, _tall);

        // Only each wrapper's bleDevice member is registered with the manager.
        bleManager.addDevice(btLS202.bleDevice);

        bleManager.addDevice(btLS202B0001.bleDevice);

        bleManager.addDevice(gsh231.bleDevice);

        bleManager.addDevice(gsh232.bleDevice);
    }


    public String getSDKVersion() {
        return "1.0.4";
    }

    /**
     * Profile values stay 0 until setUserInfo runs, and a height of 0 fails the later height check
     * (0 <= 110).
     */
    private double _tall = 0;
    private int _sex = 0;
    private int _age = 0;
    private int count = 0;

    /**
     * Sex maps to 0 for SEX_ISMALE and 1 for anything else, null included; for a reading to be
     * accepted, height must lie strictly between 110 and 220 and age strictly between 18 and 99.
     */
    public void setUserInfo(double height, SEX_TYPE sex, int age) {
        _tall = height;
        if (sex == SEX_TYPE.SEX_ISMALE) {
            _sex = 0;
        } else {
            _sex = 1;
        }
        _age = age;
    }

    @NotProguard
    public void setDebugMode(Boolean isOpen) {
        debugMode = isOpen;
    }

    /**
     * The MAC filter is bound only when enabling; when disabling, the other overload binds ""
     * anyway.
     */
    public void scanLeDevice(Boolean enable, String filterMacAddress) {
        if (enable) {
            bleManager.bindConnectMacAddress(filterMacAddress);
        }
        scanLeDevice(enable);
    }

    public void scanLeDevice(Boolean enable) {
        setupBleDevice();

        if (enable) {
            if (bleManager != null) {
                if (bleManager.isSupportBluetooth()) {
                    if (bleManager.isBluetoothAvailable()) {
                        // Below API level 21 the older scanLeDevice call is used; from 21 on,
                        // scanLeDevice21.
                        if (Build.VERSION.SDK_INT < 21)
                            bleManager.scanLeDevice(true);
                        else
                            bleManager.scanLeDevice21(true);
                    } else {
                        if (mDeviceCallback != null) {
                            // new Handler() uses the calling thread's Looper, so this must be
                            // called on a thread that has one; the 100 ms delay means the failure
                            // arrives after scanLeDevice has returned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceCallback.onBluetoothAvailable(false);
                                }
                            }, 100);
                        }
                    }
                } else {
                    if (mDeviceCallback != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onSupootBluetooth(false);
                            }
                        }, 100);
                    }
                }
            }
        } else {
            // Stopping clears the bound MAC filter with "" before ending the scan, so the next
            // scan without an address is unfiltered.
            if (bleManager != null) {
                if (enable == false)
                    bleManager.bindConnectMacAddress("");
                if (Build.VERSION.SDK_INT < 21)
                    bleManager.scanLeDevice(false);
                else
                    bleManager.scanLeDevice21(false);
            }
        }
    }

    /**
     * Ends the link, then closes, then unbinds the service; destroy does exactly this.
     */
    public void disconnect() {
        if (bleManager != null) {
            bleManager.disconnectDevice();
            bleManager.close();
            bleManager.unBindService();
        }
    }

    public void destroy() {
        disconnect();
    }

    private BleManagerCallback.bleManagerCallback bleCallBack = new BleManagerCallback.bleManagerCallback() {

        @Override
        public void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int error_no) {
            if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
                Log.v("status", "connecting");
                if (mDeviceCallback != null)
                    mDeviceCallback.onConnectStatusChange(device, status, error_no);
            } else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {
                Log.v("status", "connected");
                count = 0;
                if (mDeviceCallback != null)
                    mDeviceCallback.onConnectStatusChange(device, status, error_no);
            } else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                Log.v("status", "disconnect");
                if (bleManager != null)
                    bleManager.close();
                if (mDeviceCallback != null)
                    mDeviceCallback.onConnectStatusChange(device, status, error_no);
            } else if (status == BluetoothStatus.BLE_ERROR) {
                Log.v("status", "ble error" + error_no);
                if (bleManager != null)
                    bleManager.close();

                if (mDeviceCallback != null)
                    mDeviceCallback.onConnectStatusChange(device, BluetoothStatus.BLE_STATUS_DISCONNECTED, error_no);
            }
        }

        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mDeviceCallback != null)
                mDeviceCallback.onDiscoverDevice(device);
        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device,
                                                         BloodGlucoseData data) {

        }

        @Override
        public void onReceiveTemperatureMeasurementData(BluetoothDevice device,
                                                        TemperatureData data) {


        }

        @Override
        public void onReceiveLogMessage(String message) {
            if (debugMode) {
                if (mDeviceCallback != null)
                    mDeviceCallback.showLogMessage(message);
            }
        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice device,
                                                int type, byte[] data) {


        }

        @Override
        public void onReceiveBloodPressureMeasurementData(BluetoothDevice device,
                                                          BloodPressureData data) {


        }

        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData data) {
            if (mDeviceCallback != null) {
                WeightData wdata = new WeightData();
                wdata.weight = data.getWeight();
                wdata.BMI = data.getBmi();
                wdata.BMR = data.getBasalmetabolism();
                wdata.BodyFatRate = data.getPbf();
                wdata.Bone = data.getBone();
                wdata.WaterRate = data.getBodywater();
                wdata.Muscle = data.getMuscle();
                wdata.VisceralFatLevel = data.getVisceralFatLevel();
                wdata.SkeletalMuscle = data.getSkeletalMuscle();
                wdata.ProteinRate = (wdata.Muscle - (wdata.weight * wdata.WaterRate * 0.01)) / wdata.weight * 100;

                // Checks run in the order height, age, sex, impedance, and the first failure
                // returns at once with its code; for example, a height of exactly 110 or 220
                // fails.
                if (_tall <= 110 || _tall >= 220) {
                    wdata.errorCode = MEASUREMENT_ERROR.HEIGHT_OUT_OF_RANGE;
                    mDeviceCallback.onReceiveMeasurementData(device, wdata);
                    return;
                }
                // Both bounds are exclusive: age 18 or 99 fails.
                if (_age >= 99 || _age <= 18) {
                    wdata.errorCode = MEASUREMENT_ERROR.AGE_OUT_OF_RANGE;
                    mDeviceCallback.onReceiveMeasurementData(device, wdata);
                    return;
                }
                if (_sex < 0 || _sex > 1) {
                    wdata.errorCode = MEASUREMENT_ERROR.SEX_OUT_OF_RANGE;
                    mDeviceCallback.onReceiveMeasurementData(device, wdata);
                    return;
                }
                // Impedance 300 to 800 inclusive passes; then any ProteinRate below 5, zero or
                // negative included, becomes ABNORMAL_MEASUREMENT, e.g. weight 70, water 60,
                // muscle 44 gives (44-42)/70*100 ≈ 2.9.
                if (data.getImpedance() <= 800 && data.getImpedance() >= 300) {
                    wdata.errorCode = MEASUREMENT_ERROR.NOERROR;

                    if (wdata.ProteinRate > 0 && wdata.ProteinRate < 5) {
                        wdata.errorCode = MEASUREMENT_ERROR.ABNORMAL_MEASUREMENT;
                    } else if (wdata.ProteinRate <= 0) {
                        wdata.errorCode = MEASUREMENT_ERROR.ABNORMAL_MEASUREMENT;
                    }

                } else {
                    // Out-of-range impedance is split into exactly 0, above 800, and anything else
                    // below 300.
                    if (data.getImpedance() == 0) {
                        wdata.errorCode = MEASUREMENT_ERROR.IMP_IS_ZERO;
                    } else if (data.getImpedance() > 800) {
                        wdata.errorCode = MEASUREMENT_ERROR.IMP_IS_GREATER_THAN_800;
                    } else if (data.getImpedance() < 300) {
                        wdata.errorCode = MEASUREMENT_ERROR.IMP_IS_LESS_THAN_300;
                    }
                }
                mDeviceCallback.onReceiveMeasurementData(device, wdata);
            }
        }


        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice device,
                                                 SPO2Data data) {


        }

        @Override
        public void onReceiveSPO2PlethWave(int value) {


        }

    };


}
