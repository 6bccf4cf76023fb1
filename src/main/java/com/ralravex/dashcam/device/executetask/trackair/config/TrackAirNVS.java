/*
 * Exposes the NVS schedule from MessageNVS. The feature counts as enabled only when its mode is 1,
 * and the start and end times are returned as the stored strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNVS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirNVS implements IProtocolConfig.NVS {

    @Override
    public boolean isEnable() {
        return MessageNVS.At.getNVSMode() == 1;
    }

    @Override
    public String getStartTime() {
        return MessageNVS.At.getStartTimeStr();
    }

    @Override
    public String getEndTime() {
        return MessageNVS.At.getEndTimeStr();
    }

}
