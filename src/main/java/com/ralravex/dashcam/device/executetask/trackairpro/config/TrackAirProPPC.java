/*
 * Exposes the manual photo settings held by AT_RECPPC through IProtocolConfig.PPC. The stored
 * strings become a boolean mode flag, and the resolution and quality values are parsed into bytes
 * by NumberUtils on each call.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECPPC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Take photos manually
 */
public class TrackAirProPPC implements IProtocolConfig.PPC {
    @Override
    public boolean isModeEnable() {
        // Only the exact string "1" enables the mode. "0", any other value or null gives false,
        // because the literal is the receiver of equals.
        return "1".equals(AT_RECPPC.getModeStr());
    }

    @Override
    public byte getFrontCameraPictureResolution() {
        return NumberUtils.parseByte(AT_RECPPC.getFrontCameraPictureResolutionStr());
    }

    @Override
    public byte getFrontCameraCompressionQuality() {
        return NumberUtils.parseByte(AT_RECPPC.getFrontCameraCompressionQualityStr());
    }

    @Override
    public byte getInteriorCameraPictureResolution() {
        return NumberUtils.parseByte(AT_RECPPC.getInteriorCameraPictureResolutionStr());
    }

    @Override
    public byte getInteriorCameraCompressionQuality() {
        return NumberUtils.parseByte(AT_RECPPC.getInteriorCameraCompressionQualityStr());
    }
}
