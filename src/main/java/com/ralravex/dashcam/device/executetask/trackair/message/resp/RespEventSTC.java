/*
 * Encodes a thirteen-slot report: a null slot 0, GNSS fields from slot 1, cell info from slot 8
 * and a null CAN odometer at slot 12, the same layout as RMD without the roaming state.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventSTC extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        String[] params = new String[13];
        int index = 0;
        params[index++] = null;
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        return params;
    }
}
