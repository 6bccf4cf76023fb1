/*
 * Sends the current mileage in meters through addIntValue; the value is cast to int first,
 * dropping any fraction.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;

import java.util.List;

/**
 * 当前里程
 */
public class Data_32 extends BaseData {
    @Override
    protected void addContent(List<Byte> bytes) {
        BaseBinMessage.addIntValue((int) MileageManager.getCurrMileageUnconditionalInMeters(), bytes);
    }
}
