/*
 * Writes a version list: a 0x80 byte, then one type-tagged entry each for the bootloader, app,
 * hardware, platform and MCU versions that are available.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.util.List;

/**
 * Version information, each entry as type, length and zero-terminated text.
 */
public class Data_90 extends BaseData {
  @Override
  protected void addContent(List<Byte> tlvContent) {

    tlvContent.add((byte) 0x80);
    addVersion(tlvContent, 0x05, VersionInfoManager.Other.getBootLoaderVersion());
    addVersion(tlvContent, 0x06, AppUtils.getAppVersionName());
    addVersion(tlvContent, 0x07, VersionInfoManager.Hardware.getFullHardware());
    addVersion(tlvContent, 0x10, ProtocolControl.INSTANCE.CONFIG.getPlatformVersion());
    addVersion(tlvContent, 0x11, VersionInfoManager.Other.getMcuVer());
  }

  private void addVersion(List<Byte> tlvContent, int type, String version) {
    // A null version is skipped entirely, so entries may be absent and a reader must go by the
    // type bytes, not by position.
    if (version == null) {
      return;
    }
    tlvContent.add((byte) type);
    // getBytes uses the default charset, and the length byte counts the trailing zero, so "1.0"
    // gives 04 31 2E 30 00.
    byte[] bytes = version.getBytes();
    tlvContent.add((byte) (bytes.length + 1));
    BaseBinMessage.addArr(tlvContent, bytes);
    tlvContent.add((byte) 0x00);
  }
}
