/*
 * Source-retention annotation holding short result codes, grouped by hundreds into ranges starting
 * at 0, 100, 200 and 300.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UPCResult {

    short CHECK_SUCCESS = 0;
    short UPDATE_STARTING = 100;
    short UPDATE_CONFIRM = 101;
    short UPDATE_REFUSE = 102;
    short UPDATE_REFUSE_BY_BATTERY_LOW = 103;
    short DOWNLOAD_START = 200;
    short DOWNLOAD_SUCCESSFULLY = 201;
    short DOWNLOAD_FAIL = 202;
    short UPDATE_START = 300;
    short UPDATE_SUCCESSFULLY = 301;
    short UPDATE_FAIL = 302;
    short MASK_CHECK_FAIL = 304;
    short UPDATE_INTERRUPTED_BY_REBOOT = 305;
    short MD5_CHECK_FAIL = 306;

}
