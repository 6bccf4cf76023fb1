/*
 * The same names as ExternalStorageManager's DIR_ROOT and DIR_VIDEO; keep both classes matching.
 */
package com.ralravex.dashcam.common.constant;

public class PathConstants {
    public final static String ROOT_PATH = "ralravex";
    public final static String VIDEO_PATH = "video";

}
