/*
 * Runs the same stream pipeline as its parent, but builds capture requests from the record
 * template and logs under its own tag.
 */
package com.ralravex.camera.request;

import android.hardware.camera2.CameraDevice;

import com.ralravex.camera.utils.Utils;

public class VideoRequest extends StreamRequest {
    private static final String TAG = "VideoRequest";

    public VideoRequest(String cameraId, int width, int height) {
        super(cameraId, width, height);
    }

    @Override
    public String getLogTag() {
        return TAG + Utils.getCameraIdForLog(getCameraId()) + width + "*" + height;
    }

    @Override
    protected int getTemplateType() {
        return CameraDevice.TEMPLATE_RECORD;
    }
}
