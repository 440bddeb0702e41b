/*
 * Sex choice for setUserInfo; SEX_ISMALE maps to 0, any other value to 1.
 */
package com.meldarix.weightscale.api;

public enum SEX_TYPE {
    SEX_ISMALE,
    SEX_ISFEMALE,
}
