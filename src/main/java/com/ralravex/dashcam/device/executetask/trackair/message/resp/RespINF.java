/*
 * Builds the twenty-field INF status reply from motion state, SIM and signal data, external and
 * backup power readings, the LED setting, the last GNSS UTC time and time-zone settings, reading
 * each manager when encoded.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

public class RespINF extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        // Positions are fixed by array order. The null entries at indexes 6, 10, 11 and 13 to 17
        // hold places for fields not reported, so inserting or removing an element shifts every
        // later field. External voltage is in millivolts; backup voltage is the string the battery
        // manager returns in volts.
        return new String[]{
                MotionStateManager.getInstance().getMotionStatus(),
                DeviceInformation.getInstance(Utils.getApp()).getIcCid(),
                String.valueOf(PhoneStateManager.getCsqRSSI()),
                String.valueOf(DeviceInformation.getInstance(Utils.getApp()).getBer()),
                ExternalPowerManager.getInstance().isConnected() ? "1" : "0",
                String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV()),
                null,
                BackupBatteryManager.getInstance().getVoltageInV(),
                BackupBatteryManager.getInstance().isCharging() ? "1" : "0",
                MessageCFG.At.getLEDOn(),
                null,
                null,
                GNSSInfoManager.getLastUTCTime(),
                null,
                null,
                null,
                null,
                null,
                MessageTMA.At.getTimeZone(),
                MessageTMA.At.getDaylightSavingStr()};
    }
}
