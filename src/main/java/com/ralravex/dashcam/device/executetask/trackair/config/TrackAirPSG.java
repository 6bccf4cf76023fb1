/*
 * Implements IProtocolConfig.PSG with a mode fixed at 1, never read from any message.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirPSG implements IProtocolConfig.PSG {
    @Override
    public byte getMode() {
        return 1;
    }
}
