/*
 * Reads picture settings from MessagePPC.At only while isModeEnable is true. When it is false,
 * each getter returns a fixed fallback byte instead.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePPC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirPPC implements IProtocolConfig.PPC {
    @Override
    public boolean isModeEnable() {
        return MessagePPC.At.isModeEnable();
    }

    @Override
    public byte getFrontCameraPictureResolution() {
        // With the mode off, front resolution is 0, interior resolution is 1 and both qualities
        // are 2.
        return isModeEnable() ? MessagePPC.At.getFrontCameraPictureResolution() : (byte) 00;
    }

    @Override
    public byte getFrontCameraCompressionQuality() {
        // Each getter calls isModeEnable again, so a change in MessagePPC.At between calls can mix
        // configured and fallback values.
        return isModeEnable() ? MessagePPC.At.getFrontCameraCompressionQuality() : (byte) 02;
    }

    @Override
    public byte getInteriorCameraPictureResolution() {
        return isModeEnable() ? MessagePPC.At.getInteriorCameraPictureResolution() : (byte) 01;
    }

    @Override
    public byte getInteriorCameraCompressionQuality() {
        return isModeEnable() ? MessagePPC.At.getInteriorCameraCompressionQuality() : (byte) 02;
    }
}
