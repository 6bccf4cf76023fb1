/*
 * Exposes the TrackAir driver-monitoring switch and the chosen driver and ADAS event lists, each
 * read directly from MessageDSS.At without filtering.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDSS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirDSS implements IProtocolConfig.DSS {
    @Override
    public boolean isEnable() {
        return MessageDSS.At.isEnable();
    }

    @Override
    public List<String> getEventSelection() {
        return MessageDSS.At.getEventSelection();
    }

    @Override
    public List<String> getAdasEventSelection() {
        // The ADAS selection is a separate list from the driver events returned by
        // getEventSelection.
        return MessageDSS.At.getAdasEventSelection();
    }

}
