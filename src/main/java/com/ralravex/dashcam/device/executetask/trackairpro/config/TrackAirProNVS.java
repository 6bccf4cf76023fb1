/*
 * Reports night-time settings as disabled: isEnable returns false and both time getters return
 * null, so callers reading the times get null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProNVS implements IProtocolConfig.NVS {
    @Override
    public String getEndTime() {
        return null;
    }

    @Override
    public String getStartTime() {
        return null;
    }

    //目前不需要實作。
    @Override
    public boolean isEnable() {
        return false;
    }
}
