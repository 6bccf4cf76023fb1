/*
 * Adapts the AT_PIN settings to IProtocolConfig.PIN, passing the auto-unlock flag and the PIN
 * string straight through with no conversion.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_PIN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * PIN unlocking
 */
public class TrackAirProPIN implements IProtocolConfig.PIN {
    @Override
    public boolean isAutoUnlock() {
        return AT_PIN.isAutoUnlock();
    }

    @Override
    public String getPin() {
        return AT_PIN.getPINStr();
    }
}
