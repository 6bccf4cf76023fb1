/*
 * Maps the stored network mode from MessageBSI to a three-way Boolean and reads the manual network
 * registration flag.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBSI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirNET implements IProtocolConfig.NET {

    @Override
    public Boolean getRat() {
        switch (MessageBSI.At.getNetworkMode()) {
            case 0:
            case 2:
                return false;
            case 3:
                return true;
        }
        // Any mode other than 0, 2 or 3 returns null, so callers must handle a null Boolean.
        return null;
    }

    @Override
    public boolean isManualNetworkRegister() {
        // The flag is on only when the stored string is exactly "1"; null or any other text gives
        // false.
        return "1".equals(MessageBSI.At.getManualNetreg());
    }
}
