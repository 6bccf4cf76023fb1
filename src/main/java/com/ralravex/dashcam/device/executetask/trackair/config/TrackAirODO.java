/*
 * Reads odometer settings from MessageCFG. The initial mileage is multiplied by 1000 into metres,
 * so 12 gives 12000.0, and the maximum total is a fixed constant.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirODO implements IProtocolConfig.ODO {
    @Override
    public boolean isEnable() {
        return MessageCFG.At.isODOEnable();
    }

    @Override
    public double getInitialMileageMeters() {
        return MessageCFG.At.getODOInitMileage() * 1000.0;
    }

    @Override
    public double getMaxTotalMileageMeters() {
        return 4.294967E09;
    }
}
