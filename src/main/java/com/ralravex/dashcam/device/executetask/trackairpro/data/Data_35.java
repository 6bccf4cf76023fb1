package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;

import java.util.List;

/**
 * 当前小时表（单位秒）
 */
public class Data_35 extends BaseData {
    @Override
    protected void addContent(List<Byte> bytes) {
        // The division applies before the cast, so milliseconds become whole seconds. For example,
        // 3725400 ms sends 3725.
        int accumulation = (int) (HourMeterCountManager.getCur() / 1000);
        bytes.add(NumberUtils.getByte(accumulation, 3));
        bytes.add(NumberUtils.getByte(accumulation, 2));
        bytes.add(NumberUtils.getByte(accumulation, 1));
        bytes.add(NumberUtils.getByte(accumulation, 0));
    }
}
