/*
 * Supplies overspeed settings. The speed limits, valid times, enable state and exit alarm validity
 * come from AT_OSPD, and both intervals come from RecordCfg_14.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OSPD;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_14;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

/**
 * 超速設定（具備速限與有效時間設定）
 */
public class TrackAirProOSP implements IProtocolConfig.OSP {

    @Override
    public List<Short> getOverSpeed() {
        return AT_OSPD.getSpeedList();
    }

    @Override
    public List<Short> getValidTime() {
        return AT_OSPD.getValidTimeList();
    }

    /**
     * An enabled setting maps to mode 0x02 and a disabled one to 0.
     */
    @Override
    public byte getMode() {
        return AT_OSPD.isEnable() ? (byte) 0x02 : 0;
    }

    /**
     * This and getAlarmInterval parse the same RecordCfg_14 string, once as an int and once as a
     * short.
     */
    @Override
    public int getReportInterval() {
        return NumberUtils.parseInt(RecordCfg_14.getTimeIntervalStr());
    }

    @Override
    public short getExitAlarmValidity() {
        return NumberUtils.parseShort(AT_OSPD.getExitAlarmValidityStr());
    }

    @Override
    public short getAlarmInterval() {
        return NumberUtils.parseShort(RecordCfg_14.getTimeIntervalStr());
    }
}
