/*
 * Supplies the acknowledgement mode for the protocol layer by returning the mode string held in
 * AT_ACK.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_ACK;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProACK implements IProtocolConfig.ACK {
    @Override
    public String getMode() {
        return AT_ACK.getACKModeStr();
    }
}
