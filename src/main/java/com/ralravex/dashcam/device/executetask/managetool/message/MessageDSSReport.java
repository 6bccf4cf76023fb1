/*
 * Lists the driver assistance event counters as comma-separated key=value pairs.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

import java.util.Map;
import java.util.TreeMap;

/**
 * AT+DSSREPORT: the driver assistance event counts, "event=count" each.
 */
public class MessageDSSReport extends BaseManageToolMessage {

    @Override
    public byte[] getResponse() {
        // The TreeMap keeps its keys sorted, so pairs come out in key order, and an empty map
        // gives an empty reply. For example, {a=1, b=2} gives a=1,b=2.
        TreeMap<String, Integer> data = DmsStatus.INSTANCE.getData();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString().getBytes();
    }
}
