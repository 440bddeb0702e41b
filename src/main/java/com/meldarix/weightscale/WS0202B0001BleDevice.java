package com.meldarix.weightscale;

import android.annotation.SuppressLint;

import com.meldarix.api.BleDevice;

@SuppressLint("NewApi")
public class WS0202B0001BleDevice extends WS0202B00000000BleDevice {
	private static String strName = "0202B 0001";
	
	/**
	 * Hides inherited bleDevice under name 0202B 0001; superclass callback is already initialized
	 * here.
	 */
	public BleDevice bleDevice = new BleDevice(strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);

}
