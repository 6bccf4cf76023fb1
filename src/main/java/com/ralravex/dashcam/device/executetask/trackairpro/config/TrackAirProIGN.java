/*
 * Passes the ignition mode string from AT_IGN through unchanged to protocol code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_IGN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProIGN implements IProtocolConfig.IGN {
    @Override
    public String getMode() {
        return AT_IGN.getModeStr();
    }
}
