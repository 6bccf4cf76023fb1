/*
 * Reads the ODP settings from MessageODP: it is enabled only for mode 1, and the threshold voltage
 * is passed through.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageODP;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirODP implements IProtocolConfig.ODP {
    @Override
    public boolean isEnable() {
        return MessageODP.At.getMode() == 1;
    }

    @Override
    public int getThresholdVoltage() {
        return MessageODP.At.getThresholdVoltage();
    }

    @Override
    public long getDebounceTimeMillis() {
        // The stored debounce counts tens of seconds, so 3 gives 3*10*1000 = 30000 ms.
        return MessageODP.At.getDebounceTime() * 10 * 1000;
    }
}
