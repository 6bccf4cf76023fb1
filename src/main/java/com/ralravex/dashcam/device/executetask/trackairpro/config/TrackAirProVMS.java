/*
 * Returns fixed virtual ignition settings: an off-detection duration of 300 seconds, an
 * on-detection duration of 60 seconds and mode "0".
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Virtual ignition configuration
 */
public class TrackAirProVMS implements IProtocolConfig.VMS {
    @Override
    public int getDetectVirtualIgnitionOffDuration() {
        // In seconds
        return 300;
    }

    @Override
    public int getDetectVirtualIgnitionOnDuration() {
        // In seconds
        return 60;
    }

    @Override
    public String getVirtualIgnitionMode() {
        return "0";
    }
}
