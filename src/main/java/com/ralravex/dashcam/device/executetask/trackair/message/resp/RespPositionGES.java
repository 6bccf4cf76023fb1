/*
 * Position report with three extra fields, trigger mode, radius and check interval, set through
 * public fields before encoding. They take slots 2 to 4, moving number, GNSS, cell, engine status
 * and mileage three slots later than in the parent's layout.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;

public class RespPositionGES extends RespPosition {

    public String triggerMode;
    public String radius;
    public String checkInterval;

    @Override
    public String[] encodeParams() {
        String[] params = new String[19];
        params[0] = null;

        if (reportIdAndType == null) {
            reportIdAndType = TrackAirUtil.getReportIdAndType(this);
        }

        params[1] = reportIdAndType;

        // Trigger Mode
        params[2] = triggerMode;

        // Radius
        params[3] = radius;

        // check interval
        params[4] = checkInterval;

        params[5] = number;

        // GNSS from index 6 and cell from index 13 are the parent's 3 and 10 shifted by three.
        GNSSInfoManager.fillGNSSInfo(params, 6);

        CellInfoNetworkDataManager.fillCellInfo(params, 13);

        // Engine Status
        params[17] = null;

        // mileage
        params[18] = mileage;

        return params;
    }
}
