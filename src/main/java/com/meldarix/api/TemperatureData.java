/*
 * Empty: no fields or methods; it only types onReceiveTemperatureMeasurementData.
 */
package com.meldarix.api;

public class TemperatureData {
}
