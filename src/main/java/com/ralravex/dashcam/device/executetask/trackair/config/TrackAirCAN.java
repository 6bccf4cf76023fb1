/*
 * Adapts MessageCAN's settings to IProtocolConfig.CAN, forwarding each query without conversion.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirCAN implements IProtocolConfig.CAN {
    @Override
    public boolean isEnable(){
        return MessageCAN.isEnable();
    }

    @Override
    public boolean isAdditionalEvent(){
        return MessageCAN.isAdditionalEvent();
    }

    /**
     * The interface's BLE query maps onto MessageCAN.isCommunicationTypeBLE.
     */
    @Override
    public boolean isBleCommunicationType(){
        return MessageCAN.isCommunicationTypeBLE();
    }

    @Override
    public int getReportInterval(){
        return MessageCAN.getCANReportInterval();
    }

    /**
     * This interval is separate from getReportInterval and is read from MessageCAN's IGF-specific
     * value.
     */
    @Override
    public int getReportIntervalIGF() {
        return MessageCAN.getCANReportIntervalIGF();
    }
}
