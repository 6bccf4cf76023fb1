/*
 * Response base that refreshes the stored GNSS position count and total mileage whenever the fixed
 * start parameters are requested, then delegates to the parent.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;

public abstract class BaseRespPRR extends BaseRespMessage {
    /**
     * Number of GNSS positions currently stored
     */
    public String number;
    /**
     * Total mileage
     */
    public String mileage;

    @Override
    public String[] getFixedStartParams() {
        // Both fields are assigned before the parent call, so they are re-read on every request
        // rather than cached.
        number = String.valueOf(GNSSInfoManager.getNumberOfGNSSPosition());
        mileage = MileageManager.getTotalMileage();
        return super.getFixedStartParams();
    }
}
