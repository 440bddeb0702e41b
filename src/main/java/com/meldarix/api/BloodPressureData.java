/*
 * Empty: no fields or methods; it only types onReceiveBloodPressureMeasurementData.
 */
package com.meldarix.api;

public class BloodPressureData {
}
