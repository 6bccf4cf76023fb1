/*
 * Encodes a thirteen-slot report: an empty route ID at slot 0, GNSS fields from slot 1, cell info
 * from slot 8 and an empty odometer string at slot 12, using empty strings where other events use
 * null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventPSG extends BaseRespMessage implements IEventTime {
    @Override
    public String[] encodeParams() {
        String[] params = new String[13];
        int index = 0;
        params[index++] = ""; //Route ID
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = ""; //Odometer
        return params;
    }
}
