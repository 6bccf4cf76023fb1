/*
 * Holds process-wide camera IDs, storage-space keys, size and duration defaults, and mutable
 * static flags that task code reads and writes directly.
 */
package com.ralravex.dashcam.device.executetask;

public class TaskContants {
    public static final int ID_FRONT_CAMERA = 0;
    public static final int ID_BACK_CAMERA = 1;
    /**
     * volatile makes each write visible to reads on other threads, but it does not make a read
     * followed by a write atomic.
     */
    public static volatile boolean sIsFrontRecording;
    public static volatile boolean sIsBackRecording;
    public static volatile boolean sIsBackDetect;
    public static final String GPS_SPACE = "gps_space";
    public static final String LOG_SPACE = "log_space";
    public static final String TRA_SPACE = "tra_space";
    public static final String V_SPACE = "v_space";
    public static final String P_SPACE = "p_space";
    public static final float DEFAULT_VIDEO = 1;
    public static final float DEFAULT_PIC = 0.5f;
    public static final int BASE_SIZE = 1024;
    public static final int DAY_TRACK_NUM = 180;
    public static final int VIDEO_ROTATE_DURATION = 60;
    public static final String ENABLE_PUSHING_AUDIO = "1";
    /**
     * Unlike the flags around it, this one is not volatile.
     */
    public static boolean IS_PUSHING_AUDIO = true;

    public static volatile boolean sSwitchTest;

    public static volatile boolean sIsBack1080P;

    // for test SpeedKmH
    public static double testSpeedKmH = -1;
}
