/*
 * Empty: no fields or methods; it only types onReceiveBloodGlucoseMeasurementData.
 */
package com.meldarix.api;

public class BloodGlucoseData {
}
