/*
 * Forwards the auto-unlock flag and the PIN string from MessagePIN.At to IProtocolConfig.PIN
 * callers, keeping no copy of its own.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePIN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirPIN implements IProtocolConfig.PIN {
    @Override
    public boolean isAutoUnlock() {
        return MessagePIN.At.isAutoUnlock();
    }

    @Override
    public String getPin() {
        return MessagePIN.At.getPin();
    }
}
