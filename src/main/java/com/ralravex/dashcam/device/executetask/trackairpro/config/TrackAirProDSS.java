/*
 * Reports whether DSM is enabled (mode "1") and which events are selected, reading both values
 * from AT_DSM.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DSM;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.Arrays;
import java.util.List;

public class TrackAirProDSS implements IProtocolConfig.DSS {
    @Override
    public boolean isEnable() {
        return "1".equals(AT_DSM.getModeStr());
    }

    /**
     * Returns null, not an empty list, when the selection is null, empty or "0". Otherwise it
     * splits on "|", so "a|b" gives the fixed-size list [a, b].
     */
    @Override
    public List<String> getEventSelection() {
        String selections = AT_DSM.getEventSelectionStr();
        if(TextUtils.isEmpty(selections) || "0".equals(selections)){
            return null;
        }
        return Arrays.asList(selections.split("\\|"));
    }
}
