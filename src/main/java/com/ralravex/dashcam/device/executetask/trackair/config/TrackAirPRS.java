/*
 * Presents MessagePRS.At picture-report settings to IProtocolConfig.PRS, mostly as strings passed
 * through untouched.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePRS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirPRS implements IProtocolConfig.PRS {
    @Override
    public boolean isEnableMode() {
        // Any non-zero camera source counts as enabled, and a source of 0 reads as disabled.
        return MessagePRS.At.getCameraSource() != 0;
    }

    /**
     * This and every remaining getter forward the string as MessagePRS.At returns it, with no
     * parsing or checks here.
     */
    @Override
    public String getCameraSourceStr() {
        return MessagePRS.At.getCameraSourceStr();
    }

    @Override
    public String getPictureIntervalStr() {
        return MessagePRS.At.getPictureIntervalStr();
    }

    @Override
    public String getFrontCameraPictureResolutionStr() {
        return MessagePRS.At.getFrontCameraPictureResolutionStr();
    }

    @Override
    public String getFrontCameraCompressionQualityStr() {
        return MessagePRS.At.getFrontCameraCompressionQualityStr();
    }

    @Override
    public String getInteriorCameraPictureResolutionStr() {
        return MessagePRS.At.getInteriorCameraPictureResolutionStr();
    }

    @Override
    public String getInteriorCameraCompressionQualityStr() {
        return MessagePRS.At.getInteriorCameraCompressionQualityStr();
    }

    @Override
    public String getUploadByFTPStr() {
        return MessagePRS.At.getUploadByFTPStr();
    }
}
