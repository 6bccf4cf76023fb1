/*
 * Encodes a fifteen-slot report for the events that share this class: two null slots, GNSS fields
 * from slot 2, cell info from slot 9, a null CAN odometer at slot 13 and the inherited mileage at
 * slot 14.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSR;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventLSP_IDN_STR_STP extends BaseRespPRR {

    @Override
    public String[] encodeParams() {
        String[] params = new String[15];

        int index = 0;
        params[index++] = null;
        params[index++] = null;
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        params[index++] = mileage;
        return params;
    }
    @Override
    public boolean send() {
        // Only for STR and STP, and only when the SSR location switch is 1, a single GNSS update
        // is requested before the message goes out through the base send.
        if ("STR".equals(cmd) || "STP".equals(cmd)) {
            //do gps updating if need
            if (MessageSSR.At.getLocationSwitch() == 1) {
                GNSSManager.requestSingleUpdate();
            }
        }
        return super.send();
    }
}
