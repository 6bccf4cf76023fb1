/*
 * Builds the 13-slot BPL report. Slot 0 holds the backup battery voltage in volts, GNSS data
 * starts at slot 1 and cell data at slot 8, both from the overloads that take no cmd, and slot 12
 * is null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventBPL extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        String[] paramList = new String[13];

        // Backup Battery Voltage, unit: V
        paramList[0] = BackupBatteryManager.getInstance().getVoltageInV();

        GNSSInfoManager.fillGNSSInfo(paramList, 1);

        CellInfoNetworkDataManager.fillCellInfo(paramList, 8);
        paramList[12] = null;
        return paramList;
    }
}
