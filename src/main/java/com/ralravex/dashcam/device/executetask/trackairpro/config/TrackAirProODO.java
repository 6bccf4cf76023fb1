/*
 * Supplies odometer settings: the enable flag and initial mileage come from AT_ODO, and the
 * maximum total mileage is a constant.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_ODO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProODO implements IProtocolConfig.ODO {
    @Override
    public boolean isEnable() {
        // Only a mode string equal to "1" enables the odometer.
        return AT_ODO.getModeStr().equals(String.valueOf(1));
    }

    @Override
    public double getInitialMileageMeters() {
        return AT_ODO.getInitialMileage();
    }

    @Override
    public double getMaxTotalMileageMeters() {
        // 4294967295 is 2^32 − 1, the largest unsigned 32-bit value.
        return 4.294967295E09;
    }
}
