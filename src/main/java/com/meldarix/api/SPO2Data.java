/*
 * Empty: no fields or methods; it only types onReceiveSPO2MeasurementData.
 */
package com.meldarix.api;

public class SPO2Data {
}
