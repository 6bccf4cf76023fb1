/*
 * Reports the virtual ignition settings by reading MessageVMS.At directly: the mode as a string
 * and the on and off detection durations as ints.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVMS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirVMS implements IProtocolConfig.VMS {
    @Override
    public String getVirtualIgnitionMode() {
        return MessageVMS.At.getVirtualIgnitionModeStr();
    }

    @Override
    public int getDetectVirtualIgnitionOnDuration() {
        return MessageVMS.At.getDetectVirtualIgnitionOnDuration();
    }

    @Override
    public int getDetectVirtualIgnitionOffDuration() {
        return MessageVMS.At.getDetectVirtualIgnitionOffDuration();
    }
}
