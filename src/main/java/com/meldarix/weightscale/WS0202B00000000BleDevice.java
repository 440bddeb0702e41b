/*
 * Drives a BLE weight scale through one callback object. Once services are discovered, it
 * schedules enabling indications on the scale's notify characteristic at 500 ms and writing a
 * one-byte command at 1000 ms. Each indication packet longer than 16 bytes is decoded into weight
 * and resistance. The packet then goes to GoldenBFA with the stored gender, age and height to get
 * body-composition values, and visceral fat is computed locally. The results reach the
 * BleManagerCallback first as a log string, then as a WeightScaleData. A manufacturer-name value
 * not starting with "GSH" makes the connection disconnect.
 */
package com.meldarix.weightscale;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.goldensmarthome.api.BFA_Data;
import com.goldensmarthome.api.GoldenBFA;
import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.WeightScaleData;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class WS0202B00000000BleDevice {
	private static String TAG = "WS0202B00000000BleDevice";
	/**
	 * Name given to the bleDevice built below; the GSH231 and GSH232 subclasses build their own
	 * BleDevice with their own name.
	 */
	private static String strName = "0202B 00000000";
	
	/**
	 * Public so subclasses can pass the same service UUID string when constructing their
	 * BleDevice.
	 */
	public static final UUID UUID_WEIGHT_SCALE_SERVICE = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WEIGHT_SCALE_WRITE_CHARACTERISTIC = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Standard Client Characteristic Configuration descriptor, written in setNotify to switch
	 * indications on.
	 */
	private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_MANUFACTURER_NAME_CHARACTERISTIC = UUID
			.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    
    /**
     * Bound to the Looper of the thread that constructs this object, so every delayed GATT step
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Profile used for every decoded packet until setUserInfo replaces it; gender 0 selects one
     * visceral-fat formula, any other value the other.
     */
    private int intAge = 35;
    private int intGender = 1;
    private double dblHeight = 170;
	
	/**
	 * Sends the single byte 0x02 to the scale's write characteristic via writeCommand.
	 */
	private void writePassword(final BluetoothGatt gatt) {
		byte []bytWriteValue = new byte[1];
		bytWriteValue[0] = 0x02;
		writeCommand(gatt, bytWriteValue);
	}
	
	/**
	 * Starts an asynchronous read; the value arrives in onUpdateValueForCharacteristic, which
	 * disconnects unless the name starts with "GSH".
	 */
	@SuppressLint("MissingPermission")
	private void readManufacturerName(final BluetoothGatt gatt) 
	{ 
		BluetoothGattCharacteristic mDeviceCharacteristic = null;
		for (BluetoothGattService gattService : gatt.getServices()) {
			if(UUID_DEVICE_INFORMATION_SERVICE.equals(gattService.getUuid()))
			{
				mDeviceCharacteristic = gattService.getCharacteristic(UUID_MANUFACTURER_NAME_CHARACTERISTIC);
				gatt.readCharacteristic(mDeviceCharacteristic);
				break;
			}
		}
	}
    
	/**
	 * Only the first service matching the weight-scale UUID is used; if none matches, nothing is
	 * written.
	 */
	@SuppressLint("MissingPermission")
	private void writeCommand(final BluetoothGatt gatt, byte[] bytCmd) 
	{ 
		BluetoothGattCharacteristic mDeviceCharacteristic = null;
		for (BluetoothGattService gattService : gatt.getServices()) {
			if(UUID_WEIGHT_SCALE_SERVICE.equals(gattService.getUuid()))
			{
				mDeviceCharacteristic = gattService.getCharacteristic(UUID_WEIGHT_SCALE_WRITE_CHARACTERISTIC);
				mDeviceCharacteristic.setValue(bytCmd);
				gatt.writeCharacteristic(mDeviceCharacteristic);
				Log.d(TAG, "writeCommand "+bytCmd);
				break;
			}
		}
	}    
       
	/**
	 * Writes the descriptor only when setCharacteristicNotification succeeds. It writes
	 * ENABLE_INDICATION_VALUE, so the scale sends indications rather than notifications.
	 */
	@SuppressLint("MissingPermission")
	private void setNotify(final BluetoothGatt gatt) 
	{ 
		BluetoothGattCharacteristic mDeviceCharacteristic = null;
		for (BluetoothGattService gattService : gatt.getServices()) {
			if(UUID_WEIGHT_SCALE_SERVICE.equals(gattService.getUuid()))
			{
				mDeviceCharacteristic = gattService.getCharacteristic(UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC);
				
				if(gatt.setCharacteristicNotification(mDeviceCharacteristic, true))
				{
					Log.d(TAG, "setCharacteristicNotification ");
					BluetoothGattDescriptor descriptor = mDeviceCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
				
				break;
			}
		}
	}

	/**
	 * Must stay declared above bleDevice: field initializers run in source order, so moving it
	 * below would hand BleDevice a null callback.
	 */
	public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
		@Override
		public void onDiscoverDevice(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
		}

		@Override
		public void onConnectDevice(BluetoothDevice device) {
			Log.d(TAG, "onConnectDevice ");
		}

		@Override
		public void onDisconnectDevice(BluetoothDevice device) {
			Log.d(TAG, "onDisconnectDevice ");
		}

		@Override
		public void onDiscoverCharacteristicsForService(final BluetoothGatt bleGatt, BluetoothDevice device, List<BluetoothGattService> gattServices) {
			// Both steps are delayed on mHandler: indications are enabled at 500 ms, before the
			// command write at 1000 ms, so the scale's reply is not missed.
			Log.d(TAG, "onDiscoverCharacteristicsForService 2");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setNotify(bleGatt);
				}
			}, 500);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writePassword(bleGatt);
				}
			}, 1000);
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onUpdateValueForCharacteristic(final BluetoothGatt bleGatt,
				BluetoothDevice device, BluetoothGattCharacteristic gattCharacteristic,
				BleManagerCallback callback) {
			Log.d(TAG, "onUpdateValueForCharacteristic ");
			if (UUID_WEIGHT_SCALE_NOTIFY_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
				byte[] bytData = gattCharacteristic.getValue();
				// Indexes up to 16 are read below, so any shorter packet is ignored entirely.
				if (bytData != null && bytData.length > 16) {
					Log.d(TAG, "data.length =" + bytData.length + " raw data=");

					for (int j = 0; j < bytData.length; j++) {
						Log.d(TAG, "," + bytData[j]);
					}
		
					// Formatting each byte as two hex digits and parsing it back turns signed
					// bytes into unsigned 0..255 values, e.g. byte -2 becomes "FE" and then 254.
					StringBuilder stringBuilder = new StringBuilder(bytData.length);
					for (byte byteChar : bytData)
						stringBuilder.append(String.format("%02X ", byteChar));
					
					String strData [] = stringBuilder.toString().split(" ");
					// Weight: 24-bit mantissa (bytes 1-3) scaled by a negative power-of-ten exponent (byte 4)
					int intMantissaData = Integer.valueOf(strData[1], 16) + Integer.valueOf(strData[2], 16)*256;
					int intMantissa2Data = Integer.valueOf(strData[3], 16);
					int intExponentData = Integer.valueOf(strData[4], 16);
					// Subtracting byte 4 from 256 gives the power of ten to divide by. For
					// example, bytes 10 27 00 FE give (16 + 39*256) / 10^2 = 10000 / 100 = 100.0.
					intExponentData = 256 - intExponentData;
					double dblWeight = (intMantissaData + (intMantissa2Data * Math.pow(2, 16)))/Math.pow(10, intExponentData);
					
					// Resistance: same encoding in bytes 13-16
					intMantissaData = Integer.valueOf(strData[13], 16) + Integer.valueOf(strData[14], 16)*256;
					intMantissa2Data = Integer.valueOf(strData[15], 16);
					intExponentData = Integer.valueOf(strData[16], 16);
					intExponentData = 256 - intExponentData;
					// The cast truncates any fractional part, so resistance is a whole number.
					int intResistance = (int) ((intMantissaData + (intMantissa2Data * Math.pow(2, 16)))/Math.pow(10, intExponentData));
					
					GoldenBFA goldenBFA = GoldenBFA.getInstance();
					
					// The whole packet, as unsigned ints, is what GetBFA receives together with
					// height, age and gender.
					int intData []= new int[strData.length];
					for (int i = 0; i < strData.length; i++) {
						intData[i] = Integer.valueOf(strData[i], 16);
					}
					
					BFA_Data bfaData = null;
					double dblBMI = 0;
					double dblVF = 0;
					double dblVFOmron = 0;
					double dblBasalMetabolism = 0;
					double dblBodyWater = 0;
					double dblBone = 0;
					double dblMuscle = 0;
					double dblPBF = 0;
					double dblSkeletalMuscle = 0;
					
					// Without a GoldenBFA instance every body value stays 0, but weight and
					// resistance are still reported.
					if (goldenBFA != null) {
						bfaData = goldenBFA.GetBFA(intData, dblHeight, intAge, intGender);
						dblBMI = bfaData.getBMI();
						
						// A resistance of 0 leaves PBF, muscle, bone, water, metabolism and VF at
						// 0; it also keeps the VF formula from dividing by zero.
						if(intResistance > 0)
						{
							dblPBF = bfaData.getPBF();
							if(dblPBF < 0)
							{
								dblPBF = 0;
							}
							
							dblMuscle = bfaData.getMuscleWeight();
							dblBasalMetabolism = bfaData.getBasalMetabolism();
							dblBone = bfaData.getBone();
							dblBodyWater = bfaData.getBodyWaterRatio();
							// Skeletal muscle is filled only for devices named GSH231 or GSH232.
							// Any exception, such as a null device name, is logged and leaves it
							// at 0.
							try{
								if(device.getName().equals("GSH231") || device.getName().equals("GSH232"))
								{
									dblSkeletalMuscle = bfaData.getSkeletalMuscle();
								}
							}catch(Exception e)
							{
								Log.e("", "unknow device");
							}
							
				    		if (intGender==0)
				    			dblVF = 0.758*dblBMI - 105.877*dblBMI/intResistance + 0.150*intAge - 9.486;
				    		else
				    			dblVF = 0.533*dblBMI - 50.883*dblBMI/intResistance + 0.050*intAge - 6.819;
				    		
				    		// Round down to the nearest half step, with a minimum of 1.0
				    		if (dblVF>=2.0)
				    		{
				    			// For example, 7.8 becomes 7.5 and 7.3 becomes 7.0, while any
				    			// value below 2.0, negatives included, becomes 1.0.
				    			if (dblVF - Math.floor(dblVF) >= 0.5)
				      	      		dblVF = Math.floor(dblVF) + 0.5;
				      	    	else
				      	    		dblVF = Math.floor(dblVF);
				    		}
				    		else
				    			dblVF = 1.0;
				    		
				    		// Reported VF stays 0 whenever resistance is 0.
				    		dblVFOmron = dblVF;
						}
					}
					
					WeightScaleData wsData = new WeightScaleData(
							dblPBF, 
							dblWeight, 
							dblBMI, 
							dblMuscle, 
							dblBone, 
							dblBodyWater, 
							dblBasalMetabolism, 
							intResistance, 
							dblVFOmron,
							dblSkeletalMuscle);
					// The log line is sent before the measurement object, so listeners see the
					// summary first.
					callback.doReceiveLogMessage( 
							"Gender="+intGender+
							" Age="+intAge+
							" Height="+dblHeight+
							" Weight="+dblWeight+
							" R="+intResistance+
							" PBF="+dblPBF+
							" Muscle="+dblMuscle+
							" BMI="+dblBMI+
							" BasalMetabolism="+dblBasalMetabolism+
							" Bone="+dblBone+
							" BodyWater="+dblBodyWater+
							" VF="+dblVFOmron);
					callback.doReceiveWeightScaleMeasurementData(device, wsData);
				}
			}
			else if(UUID_MANUFACTURER_NAME_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
				byte[] bytData = gattCharacteristic.getValue();
				if(bytData != null && bytData.length > 0) 
				{
					Log.i(TAG, "MANUFACTURER_NAME_CHARACTERISTIC:"+new String(bytData));
					// The bytes are decoded with the platform default charset; a non-empty name
					// without the "GSH" prefix ends the connection.
					if(!(new String(bytData).startsWith("GSH")))
					{
						bleGatt.disconnect();
					}
				}
			}			
		}

		@Override
		public void onReceiveCharacteristicWrite(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
			Log.i(TAG, "onReceiveCharacteristicWrite");
			// After any characteristic write is acknowledged, the same characteristic is read back
			// 500 ms later on mHandler.
			mHandler.postDelayed(new Runnable() {
				@SuppressLint("MissingPermission")
				@Override
				public void run() {
					gatt.readCharacteristic(characteristic);
				}
			}, 500);
		}

		@Override
		public void onReceiveDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, BluetoothDevice device) {

		}
	};

	/**
	 * Subclasses declare a field of the same name, which hides this one when accessed through
	 * their type.
	 */
	public BleDevice bleDevice = new BleDevice(strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);

	/**
	 * No validation is done; new values apply only to packets decoded after this call.
	 */
	public void setUserInfo(int intGender, int intAge, double dblHeight) 
	{
		this.intGender = intGender;
		this.intAge = intAge;
		this.dblHeight = dblHeight;
	}
}
