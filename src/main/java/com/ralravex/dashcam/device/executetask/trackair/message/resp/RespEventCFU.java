/*
 * Returns a list containing the code. For a code that starts with "3" and ends with "1", the CAN
 * version from CANOtherData follows it. A null code returns null instead of an array.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;

import java.util.ArrayList;
import java.util.List;

public class RespEventCFU extends BaseRespMessage {
    public String code;

    @Override
    public String[] encodeParams() {
        if (code == null) {
            return null;
        }
        List<String> paramList = new ArrayList<>();
        // For example, "301" yields the code and then the version, while "200" or "310" yields the
        // code alone.
        if (code.startsWith("3") && code.endsWith("1")) {
            CANOtherData canOtherData = CANOtherData.getInstance();
            String version = canOtherData.getVersion();
            paramList.add(code);
            paramList.add(version);
            return paramList.toArray(new String[0]);
        }
        paramList.add(code);
        return paramList.toArray(new String[0]);
    }
}
