/*
 * Derives the backup battery's low and normal states from its charge percentage, checked against
 * two AT_BPL thresholds. The low-warning and back-to-normal overrides ignore those events.
 * bplStatus records which level has been alarmed, so each level sends BPL once per crossing.
 */
package com.ralravex.dashcam.device.executetask.utils.power;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_BPL;

public class TrackAirProBackupBatteryManager extends BackupBatteryManager {
    public static final TrackAirProBackupBatteryManager INSTANCE = new TrackAirProBackupBatteryManager();

    private static final String TAG = "ProBackupBatteryManager";
    /**
     * null means no level is alarmed, true means level 1 is alarmed, and false means level 2 is
     * alarmed.
     */
    private volatile Boolean bplStatus;

    private TrackAirProBackupBatteryManager() {
        bplStatus = null;
    }

    @Override
    public void onPowerLowWarning() {
        //控制外部低电报警
    }

    @Override
    public void onPowerBackToNormal() {
        //控制外部低电恢复
    }

    @Override
    public void onPowerPercent(byte percent) {
        super.onPowerPercent(percent);
        // While charging, a low state is cleared at once and no threshold is checked. bplStatus is
        // reset only when a low state was cleared.
        if (isCharging()) {
            if (isPowerLow()) {
                onPowerNormal();
                LoggerUtil.i("0603", TAG, "Backup battery is charging, not send BPL");
            }
            return;
        }
        if (!isConnected()) {
            LoggerUtil.i("0603", TAG, "Backup battery is disconnected");
            return;
        }
        byte bpl2 = AT_BPL.getAlarmPercentage2();
        // Example with thresholds 20 and 10: 18 sets true and sends BPL, and 17 does nothing. 9
        // sets false and sends again. 12 then fires level 1 again, and 25 returns to normal and
        // resets to null. A level-2 threshold of 0 marks the state low without sending BPL.
        if (percent <= bpl2) {
            if (bplStatus == null || bplStatus) {
                bplStatus = false;
                LoggerUtil.i("0603", TAG, "send BPL by percentage2");
                onPowerLow(bpl2 != 0);
            }
        } else {
            byte bpl1 = AT_BPL.getAlarmPercentage1();
            if (percent <= bpl1) {
                if (bplStatus == null || !bplStatus) {
                    bplStatus = true;
                    LoggerUtil.i("0603", TAG, "send BPL by percentage1");
                    onPowerLow(true);
                }
            } else {
                onPowerNormal();
            }
        }
    }

    public Boolean getBplStatus() {
        return bplStatus;
    }

    /**
     * 请注意与 BPL 的区别
     */
    private void onPowerLow(boolean sendBpl) {
        // This calls the base flag update directly, bypassing BackupBatteryManager's throttled BPL
        // logic and this class's empty override.
        super.superOnPowerLowWarning();
        if (sendBpl) {
            CFG_RMD_EventMaskControl.sendBPL();
        }
        forEach(BatteryListener::onPowerLow);
    }

    private void onPowerNormal() {
        LoggerUtil.i("0603", TAG, "back to normal");
        // Listeners hear normal only on a real change from low, but bplStatus is always reset.
        if (isPowerLow()) {
            super.superOnPowerBackToNormal();
            forEach(BatteryListener::onPowerNormal);
        }
        bplStatus = null;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
