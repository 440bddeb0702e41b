/*
 * Builds a BleDevice named "GSH232" with the inherited weight-scale service UUID and callback; all
 * packet handling comes from WS0202B00000000BleDevice.
 */
package com.meldarix.weightscale;

import android.annotation.SuppressLint;

import com.meldarix.api.BleDevice;

@SuppressLint("NewApi")
public class GSH232BleDevice extends WS0202B00000000BleDevice {
	private static String strName = "GSH232";
	
	public BleDevice bleDevice = new BleDevice(strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);

}
