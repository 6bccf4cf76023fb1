/*
 * Builds the 13-slot FRI position report from on-demand GNSS locations rather than a single fix,
 * together with power, hour meter, motion and MCU output readings. It requests no location, so the
 * inherited default send-for-result timeout applies.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OpenGNSSOnDemandManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;

import java.util.List;

public class RespPositionFRI extends RespPosition {
    @Override
    public String[] encodeParams() {
        String[] params = new String[13];

        // External power voltage
        params[0] = String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV());

        // Caches the report id/type as the parent does, so later encodes reuse it.
        if (reportIdAndType == null) {
            reportIdAndType = TrackAirUtil.getReportIdAndType(this);
        }

        params[1] = reportIdAndType;

        // The count and the combined location string both come from this one list; an empty list
        // gives a count of "0".
        List locations = OpenGNSSOnDemandManager.getLocations();
        // Location count
        params[2] = String.valueOf(locations.size());

        params[3] = GNSSInfoManager.getMultiLocationForFRI(locations);

        // mileage
        params[4] = mileage;
        // Total hour meter
        params[5] = HourMeterCountManager.getTotalHourMeterCount();

        // SIBLING CELL
        params[6] = null;
        // NETWORK-LOSS CELL
        params[7] = null;

        // Back-up Battery power
        params[8] = String.valueOf(BackupBatteryManager.getInstance().getPercentage());

        // Motion state
        params[9] = MotionStateManager.getInstance().getMotionStatus();

        // MCU Task output
        params[10] = String.valueOf(McuTaskControlManager.getInstance().getOutLevel());
        // MCU Task 1 output
        params[11] = null;
        // MCU Task 2 output
        params[12] = null;

        // Slots 6, 7, 11 and 12 stay null here. RespPositionERI later overwrites slot 11 after
        // shifting every field by one.
        return params;
    }

    @Override
    public boolean isNeedRequestLocation() {
        return false;
    }
}
