package com.meldarix.api;

/**
 * A scale handler as BLEManager sees it: the advertised name it answers to and the callback
 * that drives its connection.
 */
public class BleDevice {

    private final String name;
    private final BleDeviceCallback.bleDeviceCallback callback;

    /**
     * serviceUuid names the scale's service; BLEManager matches scales by name alone.
     */
    public BleDevice(String name, String serviceUuid, BleDeviceCallback.bleDeviceCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public BleDeviceCallback.bleDeviceCallback getCallback() {
        return callback;
    }
}
