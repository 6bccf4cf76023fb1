/*
 * Int constants for where a command or data comes from or goes to. FROM_FVR is 4, and no constant
 * takes 5.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DataSourceType {
    int FROM_SMS = 1;
    int FROM_BACKEND_SERVER = 2;
    int FROM_MANAGE_TOOL = 3;
    int SEND_TO_QMS_VIA_TRACK = 6;
    int FROM_FVR = 4;
    int FROM_RS232 = 7;
}
