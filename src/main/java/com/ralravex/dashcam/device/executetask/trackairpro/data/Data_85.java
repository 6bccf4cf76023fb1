/*
 * Writes the registered cell's identity and radio measurements, or nothing when the cell, its LAC
 * or cell ID, or the operator string is unavailable. The layout is the operator string length,
 * MCC+MNC as a three-byte number, a two-byte LAC, a four-byte cell ID, a feature bitmask, a band
 * code, the CSQ RSSI and the BER. The feature bits and band depend on the cell's network type, and
 * getBandFieldValue turns a 2G or 3G frequency into a small band code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.entity.CellEntity;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

import java.util.List;

/**
 * Cellular information.
 */
public class Data_85 extends BaseData {
  private static final String TAG = "Data_85";
  @Override
  protected void addContent(List<Byte> tlvContent) {
    LoggerUtil.i("0F01", TAG, "network type=" + NetworkUtils.getNetworkType());

    DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
    CellEntity registerCell = deviceInformation.getRegisterCell();
    // Each early return leaves the list unchanged, so no partial record is written.
    if (registerCell == null) {
      return;
    }
    LoggerUtil.i("0F01", TAG, "cell=" + registerCell);
    int lac = registerCell.lac;
    int cid = (int) registerCell.cellID;
    // -1 marks an unknown LAC or cell ID; the cell ID is cast to int before this check.
    if (lac == -1 || cid == -1) {
      return;
    }
    String networkOperator = TelephonyAndSms.getNetworkOperator();
    if (TextUtils.isEmpty(networkOperator)) {
      return;
    }
    // The operator string is MCC followed by MNC digits: "310260" parses to 310260 and goes out as
    // 04 BB F4, and the length byte (6) keeps the digit count that the number alone loses, as with
    // "00101" parsing to 101.
    int mccMnc = NumberUtils.parseInt(networkOperator);
    tlvContent.add((byte) networkOperator.length());
    tlvContent.add(NumberUtils.getByte(mccMnc, 2));
    tlvContent.add(NumberUtils.getByte(mccMnc, 1));
    tlvContent.add(NumberUtils.getByte(mccMnc, 0));
    tlvContent.add(NumberUtils.getHigh(lac));
    tlvContent.add(NumberUtils.getLow(lac));
    tlvContent.add(NumberUtils.getByte(cid, 3));
    tlvContent.add(NumberUtils.getByte(cid, 2));
    tlvContent.add(NumberUtils.getByte(cid, 1));
    tlvContent.add(NumberUtils.getByte(cid, 0));
    byte cellFeature = 0;
    boolean isNetworkRoaming = TelephonyAndSms.isNetworkRoaming();
    if (isNetworkRoaming) {
      // roaming flag in the highest bit
      cellFeature |= 0x01 << 7;
    }
    // The band stays 0xFF when the network type is null or unhandled, or when the lookup finds no
    // match.
    int band = 0xFF;
    if (registerCell.networkType != null) {
      switch (registerCell.networkType) {
        // 4G sets bits 3 and 1 (0x0A, or 0x8A when roaming) and sends the LTE band directly; 3G
        // sets bit 0 and maps the second WCDMA value; 2G adds no bits and maps the GSM frequency.
        case NETWORK_4G:
          cellFeature |= 0x01 << 3;
          cellFeature |= 0x01 << 1;
          band = deviceInformation.getLteBand();
          break;
        case NETWORK_3G:
          cellFeature |= 0x01;
          Pair<Integer, Integer> wcdmaBand = deviceInformation.getWcdmaBand();
          if (wcdmaBand != null && wcdmaBand.second != null) {
            band = getBandFieldValue(wcdmaBand.second);
          }
          break;
        case NETWORK_2G:
          cellFeature |= 0;
          band = getBandFieldValue(deviceInformation.getGsmFrequency());
          break;
      }
    }
    tlvContent.add(cellFeature);
    tlvContent.add((byte) band);
    // The byte casts keep only the low 8 bits of the RSSI and BER values.
    tlvContent.add((byte) PhoneStateManager.getCsqRSSI());
    tlvContent.add((byte) deviceInformation.getBer());

  }

  /**
   * Maps the frequencies 800, 850, 900, 1800, 1900 and 2100 to codes 0 through 5; any other value,
   * including 0, yields 0xFF.
   */
  private int getBandFieldValue(int frequency) {
    int fieldValue = 0xFF;
    switch (frequency) {
      case 800:
        fieldValue = 0;
        break;
      case 850:
        fieldValue = 1;
        break;
      case 900:
        fieldValue = 2;
        break;
      case 1800:
        fieldValue = 3;
        break;
      case 1900:
        fieldValue = 4;
        break;
      case 2100:
        fieldValue = 5;
        break;
      default:
    }
    return fieldValue;
  }
}
