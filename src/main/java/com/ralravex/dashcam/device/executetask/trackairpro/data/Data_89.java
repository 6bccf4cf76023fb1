/*
 * Writes the satellite list from GNSSInfoManager: a count byte, then six bytes per satellite,
 * namely constellation code, satellite id, signal strength, elevation and a two-byte azimuth.
 * getGnssId turns the talker id and satellite number into a constellation code, and parseAngle
 * turns the text angles into numbers.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSSatellite;

import java.util.List;

/**
 * Satellite list, at most 64 entries.
 */
public class Data_89 extends BaseData {
  private static final String TAG = "Data_89";
  @Override
  protected void addContent(List<Byte> tlvContent) {
    List<GNSSSatellite> satelliteList = GNSSInfoManager.getSatelliteList();
    int size = satelliteList.size();
    // Only the first 64 entries are sent, which bounds the record at 1 + 64 × 6 = 385 bytes.
    if (size < 64) {
      size = satelliteList.size();
    } else {
      size = 64;
    }
    tlvContent.add((byte) size);
    GNSSSatellite satellite;
    for (int index = 0; index < size; ++index) {
      satellite = satelliteList.get(index);
      tlvContent.add(getGnssId(satellite.getGnssId(), satellite.getId()));
      tlvContent.add((byte) satellite.getId());
      tlvContent.add((byte) satellite.getSignalStrength());
      // Elevation and azimuth arrive as text. An empty value is sent as 0; any other non-numeric
      // value throws NumberFormatException and aborts the whole content. The fractions are truncated.
      tlvContent.add((byte) parseAngle(satellite.getElevation()));
      // Azimuth takes two bytes because it can exceed 255, so 270.5 is sent as 270, that is 01 0E.
      int azimuth = (int) parseAngle(satellite.getAzimuth());
      tlvContent.add(NumberUtils.getHigh(azimuth));
      tlvContent.add(NumberUtils.getLow(azimuth));
    }
  }

  /**
   * A null value throws NullPointerException at trim, while surrounding spaces are accepted by
   * Double.parseDouble.
   */
  private static double parseAngle(String value) {
    if (value.trim().isEmpty()) {
      return 0;
    }
    return Double.parseDouble(value);
  }

  private byte getGnssId(String gnssId, int satelliteId) {
    switch (gnssId) {
      case "GP":
        // GPS satellite numbers above 32 get code 1 instead of 0.
        if (satelliteId > 32) {
          return 1;
        }
        return 0;
      case "GB":
      case "BD":
        return 3;
      case "GA":
        return 2;
      case "GL":
        return 6;
      case "GQ":
      case "QZ":
        return 5;
      // Unknown talker ids are logged and fall through to -1, which is written as the byte 0xFF.
      default:
        LoggerUtil.i("0601", TAG, "invalid gnss id=" + gnssId + ", id=" + satelliteId);
    }
    return -1;
  }
}
