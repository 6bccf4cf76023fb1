/*
 * Holds three int sync-state codes: LOCAL 0, UPLOAD 1 and COMPLETED 2.
 */
package com.ralravex.dashcam.device.executetask.data;

public class SyncMessageAnnotation {
    public static int LOCAL = 0;
    public static int UPLOAD = 1;
    public static int COMPLETED = 2;
}
