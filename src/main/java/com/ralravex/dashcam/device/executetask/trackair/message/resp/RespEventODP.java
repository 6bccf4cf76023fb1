/*
 * Encodes a twelve-slot report with GNSS and cell fields for the current command in slots 0 to 6
 * and 7 to 10; slot 11 holds the external power voltage in millivolts as a decimal string.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventODP extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        String[] params = new String[12];
        int index = 0;

        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        index += 4;
        params[index++] = String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV());
        return params;
    }
}
