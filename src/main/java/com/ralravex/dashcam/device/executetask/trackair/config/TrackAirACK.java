/*
 * Reports the ACK mode from MessageSRI: "0" when SMS acknowledgement is enabled, otherwise "-1".
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirACK implements IProtocolConfig.ACK {
    @Override
    public String getMode() {
        return MessageSRI.At.isSmsAckEnable()? "0":"-1";
    }
}
