/*
 * Encodes a twelve-slot report: GNSS fields from slot 0, cell info from slot 7 and a null CAN
 * odometer at slot 11; RespEventMPF extends it without changes.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventMPN_MPF_BTC extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        String[] params = new String[12];
        int index = 0;
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        return params;
    }
}
