/*
 * Outcome code set on each WeightData; profile checks come before impedance checks, and NOERROR
 * means every check passed.
 */
package com.meldarix.weightscale.api;

public enum MEASUREMENT_ERROR {

    NOERROR,

    IMP_IS_ZERO,
    IMP_IS_LESS_THAN_300,
    IMP_IS_GREATER_THAN_800,

    HEIGHT_OUT_OF_RANGE,
    SEX_OUT_OF_RANGE,
    AGE_OUT_OF_RANGE,
    ABNORMAL_MEASUREMENT

}
