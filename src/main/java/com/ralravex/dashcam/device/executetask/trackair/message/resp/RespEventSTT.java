/*
 * Encodes a thirteen-slot report laid out like STC, but slot 0 holds the current motion status
 * from MotionStateManager, followed by GNSS fields from slot 1, cell info from slot 8 and a null
 * CAN odometer at slot 12.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

public class RespEventSTT extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        String[] params = new String[13];
        int index = 0;
        params[index++] = MotionStateManager.getInstance().getMotionStatus();
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null;  //CAN odometer
        return params;
    }
}
