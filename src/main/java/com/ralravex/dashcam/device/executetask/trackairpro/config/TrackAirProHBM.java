/*
 * Supplies harsh-driving thresholds and durations parsed from AT_HBM strings. Each threshold and
 * duration is scaled by ten before it is returned as a short.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_HBM;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProHBM implements IProtocolConfig.HBM {
    @Override
    public byte getMode() {
        return NumberUtils.parseByte(AT_HBM.getModeStr());
    }

    @Override
    public short getBrakingThreshold() {
        // The stored value is multiplied by 10, so "25" becomes 250. The same scaling applies to
        // every threshold and duration below. A product above 32767 wraps when it is cast to
        // short.
        return (short) (NumberUtils.parseShort(AT_HBM.getDecelerationThresholdStr()) * 10);
    }

    @Override
    public short getAccelerationThreshold() {
        return (short) (NumberUtils.parseShort(AT_HBM.getAccelerationThresholdStr()) * 10);
    }

    @Override
    public short getHarshBrakingDuration() {
        return (short) (NumberUtils.parseShort(AT_HBM.getDecelerationDurationStr()) * 10);
    }

    @Override
    public short getHarshAccelerationDuration() {
        return (short) (NumberUtils.parseShort(AT_HBM.getAccelerationDurationStr()) * 10);
    }

    @Override
    public short getTurnAndBrakeThreshold() {
        return (short) (NumberUtils.parseShort(AT_HBM.getCorneringThresholdStr()) * 10);
    }

    @Override
    public short getTurnAndBrakeDuration() {
        return (short) (NumberUtils.parseShort(AT_HBM.getCorneringDurationStr()) * 10);
    }
}
