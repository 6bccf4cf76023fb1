/*
 * Reports the current speed through Data_81.addSpeed using GNSSManager's last location. It writes
 * 2 reserved bytes instead when LocationFailedManager reports a loss or no location is known.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

import java.util.List;

public class Data_12 extends BaseData {

    @Override
    protected void addContent(List<Byte> list) {
        LocationFailedManager locationFailedManager = LocationFailedManager.getInstance();
        // The loss check comes first, so a stale last location is never reported while positioning
        // is marked as lost.
        if (locationFailedManager.isLoss()) {
            BaseBinMessage.addReserved(list, 2);
            return;
        }

        GNSSLocation location = GNSSManager.getLastLocation();
        if (location == null) {
            BaseBinMessage.addReserved(list, 2);
        } else {
            Data_81.addSpeed(list, location);
        }
    }
}
