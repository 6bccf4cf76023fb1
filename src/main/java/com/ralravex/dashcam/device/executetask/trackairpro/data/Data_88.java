/*
 * Writes SIM identity and state: the IMSI BCD-encoded with a width argument of 16, a 0xFF byte,
 * the ICCID as a string, a four-byte reserved field and a one-byte SIM state code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespOSI;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.List;

/**
 * IMSI, ICCID and SIM state.
 */
public class Data_88 extends BaseData {
  @Override
  protected void addContent(List<Byte> tlvContent) {
    DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
    String imsi = deviceInformation.getImsi();
    String iccid = deviceInformation.getIcCid();
    BaseBinMessage.parseDecToBCD(imsi, 16, tlvContent);
    tlvContent.add((byte) 0xFF);
    BaseBinMessage.addString(tlvContent, iccid);
    BaseBinMessage.addReserved(tlvContent, 4);
    // States 101 to 105 map to 1, 4, 2, 3 and 0; any other state writes no byte at all, so the
    // record ends after the reserved field.
    int simState = RespOSI.getSimState();
    switch (simState) {
      case 101:
        tlvContent.add((byte) 0x01);
        break;
      case 102:
        tlvContent.add((byte) 0x04);
        break;
      case 103:
        tlvContent.add((byte) 0x02);
        break;
      case 104:
        tlvContent.add((byte) 0x03);
        break;
      case 105:
        tlvContent.add((byte) 0x00);
        break;
      default:
        break;
    }
  }
}
