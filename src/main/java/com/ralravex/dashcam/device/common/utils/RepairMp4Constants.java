/*
 * Intent keys and the target component shared by the request from RepairMp4 and the reply read by
 * RepairMp4Receiver; the repair service must use the same strings.
 */
package com.ralravex.dashcam.device.common.utils;

public class RepairMp4Constants {
    public static final String PACKAGE_NAME = "com.ralravex.untrunc";
    public static final String SERVICE_NAME = PACKAGE_NAME + ".RepairService";
    public static final String EXTRA_GOOD_FILE_PATH = "ralravex.intent.extra.REPAIR_MP4_GOOD_FILE_PATH";
    public static final String EXTRA_CORRUPTED_FILE_PATH_LIST = "ralravex.intent.extra.REPAIR_MP4_CORRUPTED_FILE_PATH_LIST";
    public static final String EXTRA_RECEIVER_PACKAGE_NAME = "ralravex.intent.extra.REPAIR_MP4_PACKAGE_NAME";
    public static final String EXTRA_RECEIVER_CLASS = "ralravex.intent.extra.REPAIR_MP4_RECEIVER_CLASS";

    /**
     * Reply extras: the repaired file path and a success flag.
     */
    public static final String EXTRA_FIX_RESULT_FILE_PATH = "ralravex.intent.extra.REPAIR_MP4_FIX_RESULT_FILE_PATH";
    public static final String EXTRA_IS_FIX_SUCCESS = "ralravex.intent.extra.REPAIR_MP4_IS_FIX_SUCCESS";
}
