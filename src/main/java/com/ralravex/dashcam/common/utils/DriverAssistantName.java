/*
 * Source-only annotation holding the two driver-assistant names, "DMS" and "ADAS", as string
 * constants.
 */
package com.ralravex.dashcam.common.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DriverAssistantName {
    String DMS = "DMS";
    String ADAS = "ADAS";
}
