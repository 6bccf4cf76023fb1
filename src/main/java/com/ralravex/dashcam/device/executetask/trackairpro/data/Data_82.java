/*
 * Appends a location record to a TLV content list: the mini location written by Data_81, then
 * HDOP, bearing, altitude and satellite count. addContent takes its location from
 * Data_81.addMiniLocation, while addFullLocation writes the same record for a location the caller
 * supplies.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;

import java.util.List;

/**
 * Mini location followed by HDOP, bearing, altitude and satellites in use.
 */
public class Data_82 extends BaseData {
  @Override
  protected void addContent(List<Byte> tlvContent) {
    GNSSLocation location = Data_81.addMiniLocation(tlvContent);
    addLocation(tlvContent, location);
  }

  private static void addLocation(List<Byte> tlvContent, GNSSLocation location) {
    // With no location, reserved fields of 1, 2, 3 and 1 bytes stand in for the HDOP, bearing,
    // altitude and satellite fields written below.
    if (location == null) {
      BaseBinMessage.addReserved(tlvContent, 1);
      BaseBinMessage.addReserved(tlvContent, 2);
      BaseBinMessage.addReserved(tlvContent, 3);
      BaseBinMessage.addReserved(tlvContent, 1);
      return;
    }
    // HDOP arrives as text and is sent in tenths in one byte, so "1.2" gives 12.
    int hdop = (int) (NumberUtils.parseDouble(location.getHdop()) * 10);
    tlvContent.add((byte) hdop);
    int bearing = (int) location.getBearing();
    tlvContent.add(NumberUtils.getHigh(bearing));
    tlvContent.add(NumberUtils.getLow(bearing));
    // Altitude is scaled by 10 and truncated, so 123.45 gives 1234, written as three bytes from
    // byte index 2 down to 0.
    int altitude = (int) (location.getAltitude() * 10.0);
    tlvContent.add(NumberUtils.getByte(altitude, 2));
    tlvContent.add(NumberUtils.getByte(altitude, 1));
    tlvContent.add(NumberUtils.getByte(altitude, 0));
    tlvContent.add((byte) location.getNumberOfSatellitesInUse());
  }

  /**
   * Writes the full record for a caller-supplied location, possibly null, and returns that same
   * object.
   */
  public static GNSSLocation addFullLocation(List<Byte> tlvContent, GNSSLocation location) {
    Data_81.addMiniLocation(tlvContent, location);
    addLocation(tlvContent, location);
    return location;
  }
}
