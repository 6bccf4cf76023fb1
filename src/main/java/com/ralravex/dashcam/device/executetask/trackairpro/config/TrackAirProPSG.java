/*
 * Exposes the PSG mode stored in AT_PSG as a byte, parsing the stored string with
 * NumberUtils.parseByte on each call instead of caching it.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_PSG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * PSG mode configuration
 */
public class TrackAirProPSG implements IProtocolConfig.PSG {
    @Override
    public byte getMode() {
        return NumberUtils.parseByte(AT_PSG.getModeStr());
    }
}
