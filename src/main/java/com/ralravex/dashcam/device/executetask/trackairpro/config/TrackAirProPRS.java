/*
 * Passes the camera picture regulation values held by AT_RECPRS through IProtocolConfig.PRS. All
 * values except the enable flag stay as raw strings for the caller to parse.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECPRS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Camera picture regulation settings
 */
public class TrackAirProPRS implements IProtocolConfig.PRS {
    @Override
    public boolean isEnableMode() {
        // The enable flag is read from the record mode string. It is true only when that string
        // equals "1", and a null value gives false.
        return "1".equals(AT_RECPRS.getRecordModeStr());
    }

    @Override
    public String getCameraSourceStr() {
        return AT_RECPRS.getCameraSourceStr();
    }

    @Override
    public String getPictureIntervalStr() {
        // The interface calls this a picture interval, but the value comes from the AT_RECPRS
        // snapshot interval.
        return AT_RECPRS.getSnapshotIntervalStr();
    }

    @Override
    public String getFrontCameraPictureResolutionStr() {
        return AT_RECPRS.getFrontCameraPictureResolutionStr();
    }

    @Override
    public String getFrontCameraCompressionQualityStr() {
        return AT_RECPRS.getFrontCameraCompressionQualityStr();
    }

    @Override
    public String getInteriorCameraPictureResolutionStr() {
        return AT_RECPRS.getInteriorCameraPictureResolutionStr();
    }

    @Override
    public String getInteriorCameraCompressionQualityStr() {
        return AT_RECPRS.getInteriorCameraCompressionQualityStr();
    }

    @Override
    public String getUploadByFTPStr() {
        return AT_RECPRS.getUploadFTPStr();
    }
}
