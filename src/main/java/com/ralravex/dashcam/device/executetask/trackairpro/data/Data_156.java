/*
 * Builds a fixed-layout record for a paired device: configuration id 1, connection status, the MAC
 * parsed from its hex string, battery as two bytes, and four reserved bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.ArrayList;
import java.util.List;

public class Data_156 extends BaseData{

    public static List<Byte> fromMac(String mac, String connStatus, int battery) {
        List<Byte> bytes = new ArrayList<>();
        //配置ID
        int id = 1;
        bytes.add((byte) id);
        // connStatus must be a decimal number in -128..127, or Byte.valueOf throws
        // NumberFormatException.
        bytes.add(Byte.valueOf(connStatus));
        BaseBinMessage.parseHexStr(mac, 12, bytes);
        bytes.add(NumberUtils.getHigh(battery));
        bytes.add(NumberUtils.getLow(battery));
        BaseBinMessage.addReserved(bytes, 4);
        return bytes;
    }
}
