/*
 * Position report with the external power voltage in millivolts in slot 0; otherwise it matches
 * the parent's 16-slot layout and keeps its location request and longer timeout.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;

public class RespPositionEPS extends RespPosition {
    @Override
    public String[] encodeParams() {
        String[] params = new String[16];
        // External power voltage
        params[0] = String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV());

        if (reportIdAndType == null) {
            reportIdAndType = TrackAirUtil.getReportIdAndType(this);
        }

        params[1] = reportIdAndType;

        params[2] = number;

        // Uses the fillGNSSInfo and fillCellInfo overloads without a cmd argument, at the parent's
        // start indexes 3 and 10.
        GNSSInfoManager.fillGNSSInfo(params, 3);

        CellInfoNetworkDataManager.fillCellInfo(params, 10);

        // Engine Status
        params[14] = null;

        // mileage
        params[15] = mileage;

        return params;
    }
}
