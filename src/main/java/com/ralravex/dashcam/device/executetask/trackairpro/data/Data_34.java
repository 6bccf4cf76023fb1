/*
 * Sends the total hour-meter count in seconds as four bytes, byte index 3 first, so 3725 seconds
 * goes out as 00 00 0E 8D.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;

import java.util.List;

/**
 * 总小时表（单位秒）
 */
public class Data_34 extends BaseData {

    @Override
    protected void addContent(List<Byte> bytes) {
        int totalHourMeterSeconds = (int) HourMeterCountManager.getTotalHourMeterCountInSecond();

        bytes.add(NumberUtils.getByte(totalHourMeterSeconds, 3));
        bytes.add(NumberUtils.getByte(totalHourMeterSeconds, 2));
        bytes.add(NumberUtils.getByte(totalHourMeterSeconds, 1));
        bytes.add(NumberUtils.getByte(totalHourMeterSeconds, 0));
    }
}
