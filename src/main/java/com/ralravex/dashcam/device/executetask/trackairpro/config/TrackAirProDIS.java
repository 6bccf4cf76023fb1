/*
 * Exposes the digital input settings of input 1 from AT_DIS as the DIS config. Every getter reads
 * input 1, which is also returned as the default input id.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DIS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProDIS implements IProtocolConfig.DIS {
    @Override
    public String getDISMode() {
        return AT_DIS.getModeStr(1);
    }

    @Override
    public int getDebounceTimeMillis() {
        return AT_DIS.getDebounceTime(1);
    }

    /**
     * Report mode is on only when input 1's report mode string is "1".
     */
    @Override
    public boolean isReportMode() {
        return "1".equals(AT_DIS.getReportModeStr(1));
    }

    @Override
    public int getDefaultInputId() {
        return 1;
    }
}
