/*
 * Looks up per-event DSM settings in AT_DSMEVT by event name. The trigger speed and silent
 * duration strings are parsed to ints by NumberUtils, and the snapshot flag is passed through
 * unchanged. Each call reads AT_DSMEVT again, so changes there show up on the next query.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DSMEVT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProDSMEVT implements IProtocolConfig.DSMEVT {
    @Override
    public int getTriggerSpeed(String event) {
        return NumberUtils.parseInt(AT_DSMEVT.getTriggerSpeedStr(event));
    }

    @Override
    public int getSilentDuration(String event) {
        return NumberUtils.parseInt(AT_DSMEVT.getSilentDurationStr(event));
    }

    @Override
    public boolean isSnapshot(String event) {
        return AT_DSMEVT.isSnapshot(event);
    }
}
