/*
 * Sends the DMS status map after four reserved bytes: a one-byte entry count, then each key as one
 * byte and its value as two bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Data_148 extends BaseData {
    @Override
    protected void addContent(List<Byte> bytes) {
        TreeMap<String, Integer> dmsStatus = DmsStatus.INSTANCE.getData();
        BaseBinMessage.addReserved(bytes, 4);

        //count
        bytes.add((byte) dmsStatus.size());

        // TreeMap orders keys as strings, so "10" comes before "2"; each key must parse as a
        // decimal byte or Byte.valueOf throws NumberFormatException.
        for (Map.Entry<String, Integer> entry : dmsStatus.entrySet()) {
            bytes.add(Byte.valueOf(entry.getKey()));
            int status = entry.getValue();

            //High byte first
            bytes.add(NumberUtils.getHigh(status));
            bytes.add(NumberUtils.getLow(status));
        }
    }
}
