/*
 * Encodes a fifteen-slot idling report: the motion status, the idling duration clamped to 0 to
 * 999999, GNSS fields from slot 2, cell info from slot 9, a null CAN odometer at slot 13 and the
 * total mileage at slot 14.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

public class RespEventIDF extends BaseRespMessage {
    public int mDurationOfIdlingStatus;

    @Override
    public String[] encodeParams() {
        String[] params = new String[15];
        int index = 0;
        params[index++] = MotionStateManager.getInstance().getMotionStatus();
        String durationStr;
        // Clamping keeps the field within six digits: 1234567 is sent as "999999", -5 as "0", and
        // 3600 stays "3600".
        if (mDurationOfIdlingStatus > 999999) {
            durationStr = "999999";
        } else if (mDurationOfIdlingStatus < 0) {
            durationStr = "0";
        } else {
            durationStr = String.valueOf(mDurationOfIdlingStatus);
        }
        params[index++] = durationStr;
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null; //CAN odometer
        params[index++] = MileageManager.getTotalMileage();
        return params;
    }
}
