/*
 * Encodes a twelve-slot report with GNSS fields for the current command from slot 0, cell info
 * from slot 7 and a null CAN odometer at slot 11, matching ODP except for that last slot.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventOSP extends BaseRespMessage implements IEventTime {

    @Override
    public String[] encodeParams() {
        String[] params = new String[12];
        int index = 0;

        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        return params;
    }
}
