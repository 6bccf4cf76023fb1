/*
 * Writes the current overspeed alarm from OSPDTask: its mini location through Data_81, then
 * duration, mileage and maximum speed as two-byte values, or nothing when there is no alarm info.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.task.gps.OSPDTask;

import java.util.List;

/**
 * Overspeed alarm: location, duration, mileage and maximum speed.
 */
public class Data_95 extends BaseData {
  private static final String TAG = "Data_95";
  @Override
  protected void addContent(List<Byte> tlvContent) {
    OSPDTask.AlarmInfo alarmInfo = OSPDTask.INSTANCE.getAlarmInfo();
    if (alarmInfo == null) {
      LoggerUtil.i("0F01", TAG, "alarmInfo is null");
      return;
    }
    Data_81.addMiniLocation(tlvContent, alarmInfo.getLocation());

    // The duration is divided by 1000 and truncated, so 95500 gives 95.
    int overSpeedTime = (int) (alarmInfo.getOverSpeedTime() / 1000L);
    tlvContent.add(NumberUtils.getHigh(overSpeedTime));
    tlvContent.add(NumberUtils.getLow(overSpeedTime));

    // Mileage is divided by 10 and truncated, so 1234.0 gives 123.
    int overSpeedMileage = (int) (alarmInfo.getOverSpeedMileage() / 10.0);
    tlvContent.add(NumberUtils.getHigh(overSpeedMileage));
    tlvContent.add(NumberUtils.getLow(overSpeedMileage));

    // Maximum speed is sent in tenths, so 88.76 gives 887.
    int maxSpeed = (int) (alarmInfo.getMaxSpeed() * 10.0);
    tlvContent.add(NumberUtils.getHigh(maxSpeed));
    tlvContent.add(NumberUtils.getLow(maxSpeed));
  }
}
