/*
 * Heartbeat settings for TrackAir. Only the interval is configurable, read from MessageSRI, while
 * the timeout, resending time and SHBD flag are fixed values.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirHBD implements IProtocolConfig.HBD {

    @Override
    public String getMode() {
        // Derives the mode from the interval: 0 gives "0", and any other value, such as 60, gives
        // "1".
        return getInterval() == 0 ? "0" : "1";
    }

    @Override
    public int getInterval() {
        return MessageSRI.At.getHeartbeatInterval();
    }

    @Override
    public int timeout() {
        return 120;
    }

    @Override
    public int resendingTime() {
        return 0;
    }

    @Override
    public boolean isSHBDEnable() {
        return true;
    }
}
