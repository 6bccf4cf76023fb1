/*
 * Supplies the acknowledgement timeout and resend count from TrackAirConfig constants rather than
 * from any message.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirSACK implements IProtocolConfig.SACK {

    @Override
    public int timeout() {
        // Only the first element of the SACK_TIMEOUT pair is used, converted with intValue.
        return TrackAirConfig.SACK_TIMEOUT.first.intValue();
    }

    @Override
    public int resendingTime() {
        return TrackAirConfig.SACK_TRY_TIME;
    }
}
