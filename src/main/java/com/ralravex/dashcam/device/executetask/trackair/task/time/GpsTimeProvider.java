/*
 * Takes UTC time from a forced single GNSS update. It returns -1 when there is no fix, the fix is
 * not real-time, or LocationFailedManager reports loss. Otherwise it returns the fix time plus
 * 1500 ms.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.time;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

public class GpsTimeProvider implements UtcTimeProvider {
    private static final String TAG = "GpsTimeProvider";

    @Override
    public long getUtcTime() {

        LoggerUtil.i("0608", TAG, "Request real time location");
        GNSSLocation lastLocation = GNSSManager.forceRequestSingleUpdate();
        LoggerUtil.i("0608", TAG, "Request real time location=" + lastLocation);
        if (lastLocation == null || !lastLocation.isRealTimeLocation() || LocationFailedManager.getInstance().isLoss()) {
            return -1;
        } else {
            LoggerUtil.i("0608", TAG, "Request real time location successful, time=" + DateTimeUtil.getGMT(lastLocation.getTime()));
            // A fixed 1500 ms is added to the fix time; for example, a fix time of 1000 gives
            // 2500.
            return lastLocation.getTime() + 1500;// +1.5s
        }
    }

    @Override
    public String getName() {
        return "GPS";
    }

}
