/*
 * Exposes the key fob settings from AT_KEYFOB as the BMK protocol config: whether it is enabled,
 * the MAC address list, and a fixed choice not to limit detection to button events.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_KEYFOB;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirProBMK implements IProtocolConfig.BMK {
    /**
     * Enabled unless the type or the detection mode string is "0"; any other value, including
     * null, counts as on.
     */
    @Override
    public boolean isEnable() {
        return !"0".equals(AT_KEYFOB.getTypeStr()) && !"0".equals(AT_KEYFOB.getDetectionModeStr());
    }

    @Override
    public List<String> getMacList() {
        return AT_KEYFOB.getMacList();
    }

    @Override
    public boolean isOnlyDetectBtnEvent() {
        return false;
    }
}
