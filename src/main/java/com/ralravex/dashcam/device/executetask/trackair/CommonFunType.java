/*
 * Source-only byte constants for turning a common function off (0) or on (1).
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CommonFunType {

    byte DISABLE = 0;
    byte ENABLE = 1;

}
