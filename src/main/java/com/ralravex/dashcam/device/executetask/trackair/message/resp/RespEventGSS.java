/*
 * Encodes a sixteen-slot GNSS status report whose first fields follow the flag set through
 * setGNSSSignalStatus: "1" plus the satellite count when the signal is present, otherwise "0" with
 * no count. Motion status is in slot 2, GNSS fields start at slot 4, cell info at 11.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IRespGSS;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

public class RespEventGSS extends BaseRespMessage implements IRespGSS {
    /**
     * Defaults to false, so a report encoded before setGNSSSignalStatus is called takes the
     * lost-signal branch.
     */
    private boolean gnssFixSuccessful;

    @Override
    public String[] encodeParams() {
        String[] params = new String[16];
        params[2] = MotionStateManager.getInstance().getMotionStatus();
        params[3] = null;
        // This fill must run before the branch below, which overwrites slot 4 with "0" when the
        // signal is lost.
        GNSSInfoManager.fillGNSSInfo(params, 4);
        if (gnssFixSuccessful) {
            params[0] = "1";
            params[1] = String.valueOf(GNSSInfoManager.getSatelliteList().size());
        } else {
            // no fix: the first GNSS field is reported as 0
            params[4] = "0";
            params[0] = "0";
            params[1] = null;
        }
        CellInfoNetworkDataManager.fillCellInfo(params, 11);
        params[15] = null; //CAN odometer
        return params;
    }

    @Override
    public void setGNSSSignalStatus(boolean isLost) {
        gnssFixSuccessful = !isLost;
    }
}
