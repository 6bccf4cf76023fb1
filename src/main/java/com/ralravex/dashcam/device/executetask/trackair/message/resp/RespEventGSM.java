/*
 * Encodes a 43-slot GSM report with fixType in slot 0 and the cell data written by fillAllCellInfo
 * with the arguments shown; slot 42, the last, is a null CAN odometer.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventGSM extends BaseRespMessage {
    public String fixType;  //0: last GPS update, 1: real time update

    @Override
    public String[] encodeParams() {
        String[] params = new String[43];
        int index = 0;
        params[index++] = fixType;
        CellInfoNetworkDataManager.fillAllCellInfo(params, 37, 1, 1, 6);
        params[42] = null;  //CAN odometer
        return params;
    }
}
