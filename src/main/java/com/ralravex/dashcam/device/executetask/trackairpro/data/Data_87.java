/*
 * Writes external power as three bytes: 1 or 0 for connected, then the millivolt voltage as two
 * bytes, high first.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;

import java.util.List;

/**
 * External power connection state and voltage.
 */
public class Data_87 extends BaseData {
  @Override
  protected void addContent(List<Byte> tlvContent) {
    ExternalPowerManager externalPowerManager = ExternalPowerManager.getInstance();
    tlvContent.add((byte) (externalPowerManager.isConnected() ? 0x01 : 0x00));
    // Only the low 16 bits are sent, so 12600 mV goes out as 31 38.
    int voltage = externalPowerManager.getVoltageInMV();
    tlvContent.add(NumberUtils.getHigh(voltage));
    tlvContent.add(NumberUtils.getLow(voltage));
  }
}
