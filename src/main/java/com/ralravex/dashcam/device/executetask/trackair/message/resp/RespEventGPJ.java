/*
 * Encodes a fourteen-slot jamming report: the CW jamming value and jamming state in slots 0 and 1,
 * GNSS fields from slot 2, cell info from slot 9 and a null CAN odometer at slot 13, using the
 * fillers that take no command.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventGPJ extends BaseRespMessage {
    public String cWJammingValue;
    public String gNSSJammingState;

    @Override
    public String[] encodeParams() {
        String[] params = new String[14];

        int index = 0;
        params[index++] = cWJammingValue;
        params[index++] = gNSSJammingState;
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;
        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        return params;
    }
}
