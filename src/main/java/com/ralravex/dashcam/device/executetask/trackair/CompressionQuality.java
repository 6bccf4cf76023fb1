/*
 * Source-only byte constants for compression quality, rising from LOW at 0 to HIGH at 2.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CompressionQuality {
    byte HIGH = 2;
    byte MIDDLE = 1;
    byte LOW = 0;
}
