/*
 * Supplies fixed SACK settings: a resending value of 3 and a timeout value of 60, neither read
 * from any AT setting.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * ACK mode configuration
 */
public class TrackAirProSACK implements IProtocolConfig.SACK {
    @Override
    public int resendingTime() {
        return 3;
    }

    @Override
    public int timeout() {
        return 60;
    }
}
