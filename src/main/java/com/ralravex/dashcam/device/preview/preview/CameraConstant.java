/*
 * Holds the Settings.Global key under which RemotePreviewBusiness stores its JSON preview state,
 * plus preview state names and two preview flags.
 */
package com.ralravex.dashcam.device.preview.preview;

public class CameraConstant {
    static final String KEY_CAMERA_STATE = "KEY_CAMERA_STATE_QC";
    public static final String STATE_PREVIEW_FRONT = "preview_front";
    public static final String STATE_PREVIEW_BACK = "preview_back";
    public static final String STATE_RECORDING = "recording";
    public boolean isFrontPreview;
    public boolean isBackPreview;
}
