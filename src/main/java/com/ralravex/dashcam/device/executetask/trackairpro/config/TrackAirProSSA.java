/*
 * Adapts the data record overwrite settings in AT_RECSSA to IProtocolConfig.SSA, turning "1" flags
 * into booleans and numeric strings into bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Data record overwriting settings
 */
public class TrackAirProSSA implements IProtocolConfig.SSA {
    @Override
    public boolean isSaveGSensorData() {
        return "1".equals(AT_RECSSA.getSaveGsensorDataStr());
    }

    @Override
    public boolean isSaveGnssData() {
        return "1".equals(AT_RECSSA.getSaveGNSSDataStr());
    }

    @Override
    public byte getContinouslyPercent() {
        return NumberUtils.parseByte(AT_RECSSA.getContinuousPercentageStr());
    }

    @Override
    public int getDataOverwriteCycleHours() {
        // The stored cycle value is parsed to a byte and then converted to hours by MessageSSA.At,
        // so the mapping from the stored value to hours is decided there.
        return MessageSSA.At.getDataOverwriteCycleHours(NumberUtils.parseByte(AT_RECSSA.getDataOverwriteCycleStr()));
    }

    @Override
    public String getContinouslyPercentStr() {
        // Returns the same value as getContinouslyPercent, left as an unparsed string.
        return AT_RECSSA.getContinuousPercentageStr();
    }

}
