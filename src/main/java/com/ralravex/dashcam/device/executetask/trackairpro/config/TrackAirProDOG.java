/*
 * Presents the watchdog reboot settings from AT_DOG as the DOG config. It is enabled only when the
 * mode is "1". The reboot time pair and the interval are read from AT_DOG, and no report is sent
 * before a reboot.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DOG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProDOG implements IProtocolConfig.DOG {
    @Override
    public boolean isEnable() {
        return "1".equals(AT_DOG.getModeStr());
    }

    @Override
    public Pair<Byte, Byte> getRebootTime() {
        return AT_DOG.getRebootTime();
    }

    /**
     * The interval string is parsed to a byte by NumberUtils, so it must fit the byte range.
     */
    @Override
    public byte getRebootInterval() {
        return NumberUtils.parseByte(AT_DOG.getIntervalStr());
    }

    @Override
    public boolean isReportBeforeReboot() {
        return false;
    }
}
