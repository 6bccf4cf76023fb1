/*
 * Source-only annotation holding the string codes "1" for DMS and "2" for ADAS.
 */
package com.ralravex.dashcam.common.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DriverAssistantType {
    String DMS = "1";
    String ADAS = "2";
}
