/*
 * Supplies idling detection settings. The mode and the three transition times are parsed from
 * AT_IDLE, the time interval comes from RecordCfg_54, and the debounce distance is fixed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_IDLE;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_54;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProIDL implements IProtocolConfig.IDL {

    /**
     * Only the exact string "1" enables idling detection; any other value, or null, reads as
     * disabled.
     */
    @Override
    public boolean isEnable() {
        return "1".equals(AT_IDLE.getModeStr());
    }

    @Override
    public byte getTimeToIdling() {
        return NumberUtils.parseByte(AT_IDLE.getTimetoStationaryStr());
    }

    @Override
    public byte getTimeToMovement() {
        return NumberUtils.parseByte(AT_IDLE.getTimetoMovementStr());
    }

    @Override
    public byte getTimeToIgnitionOff() {
        return NumberUtils.parseByte(AT_IDLE.getTimetoIgnitionOffStr());
    }

    /**
     * Taken from record config 54 rather than AT_IDLE.
     */
    @Override
    public short getTimeInterval() {
        return RecordCfg_54.getTimeInterval();
    }

    /**
     * Fixed at 0; no stored setting is read.
     */
    @Override
    public short getDebounceDistance() {
        return 0;
    }
}
