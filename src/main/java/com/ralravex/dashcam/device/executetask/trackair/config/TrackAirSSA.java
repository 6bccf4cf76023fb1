/*
 * Passes the G-sensor and GNSS save flags, the continuously percent and the overwrite cycle from
 * MessageSSA.At to IProtocolConfig.SSA without changing them.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirSSA implements IProtocolConfig.SSA {
    @Override
    public boolean isSaveGSensorData() {
        return MessageSSA.At.isSaveGSensorData();
    }

    @Override
    public boolean isSaveGnssData() {
        return MessageSSA.At.isSaveGnssData();
    }

    @Override
    public byte getContinouslyPercent() {
        // The byte and string forms of the percentage come from separate MessageSSA.At calls, and
        // nothing here keeps the two in step.
        return MessageSSA.At.getContinouslyPercent();
    }

    @Override
    public int getDataOverwriteCycleHours() {
        return MessageSSA.At.getDataOverwriteCycleHours();
    }

    @Override
    public String getContinouslyPercentStr() {
        return MessageSSA.At.getContinouslyPercentStr();
    }
}
