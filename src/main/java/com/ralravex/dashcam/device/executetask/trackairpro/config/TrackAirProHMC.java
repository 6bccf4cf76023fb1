/*
 * Supplies hour meter settings: the initial count in milliseconds comes from AT_HMC, while the
 * enable flag is fixed on.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_HMC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProHMC implements IProtocolConfig.HMC {
    @Override
    public long getInitHourMeterCountMillis() {
        return AT_HMC.getInitialHourMeterCountMillis();
    }

    /**
     * No setting is read here, so callers cannot turn hour metering off through this config.
     */
    @Override
    public boolean isEnable() {
        // 強制設置為true
        return true;
    }
}
