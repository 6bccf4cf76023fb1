/*
 * Writes SD card state as three bytes: a leading 0x00, then a two-byte code mapped from the
 * TFCardStateManager state.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.common.data.TFCardStateManager;

import java.util.List;

/**
 * SD card state.
 */
public class Data_84 extends BaseData {
  @Override
  protected void addContent(List<Byte> tlvContent) {
    tlvContent.add((byte) 0x00);
    short sdCardState = TFCardStateManager.getInstance().getTFCardState();
    // States 200, 201 and 202 map to codes 1, 3 and 2 with a zero last byte; any other state sends
    // 0x00 followed by the raw state cut to a byte, so 5 gives 00 05.
    switch (sdCardState) {
      case 200:
        tlvContent.add((byte) 0x01);
        tlvContent.add((byte) 0x00);
        break;
      case 201:
        tlvContent.add((byte) 0x03);
        tlvContent.add((byte) 0x00);
        break;
      case 202:
        tlvContent.add((byte) 0x02);
        tlvContent.add((byte) 0x00);
        break;
      default:
        tlvContent.add((byte) 0x00);
        tlvContent.add((byte) sdCardState);
        break;
    }
  }
}
