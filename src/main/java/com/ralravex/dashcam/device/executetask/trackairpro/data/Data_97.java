/*
 * Writes backup battery data: a presence byte, the millivolt voltage as two bytes, the percentage
 * byte and a charging flag.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;

import java.util.List;

/**
 * Backup battery state, voltage, percentage and charging flag.
 */
public class Data_97 extends BaseData {
    @Override
    protected void addContent(List<Byte> tlvContent) {
        BackupBatteryManager batteryManager = BackupBatteryManager.getInstance();
        int backupVoltage = batteryManager.getVoltageInMV();
        boolean isCharging = batteryManager.isCharging();
        // The state is 0 only when the battery is not connected, not charging and shows no
        // positive voltage; any one of these signs makes it 1.
        int backupBatteryState = (!batteryManager.isConnected() && !isCharging && backupVoltage <= 0) ? 0 : 1;
        tlvContent.add((byte) backupBatteryState);
        tlvContent.add(NumberUtils.getHigh(backupVoltage));
        tlvContent.add(NumberUtils.getLow(backupVoltage));
        tlvContent.add(batteryManager.getPercentage());
        tlvContent.add((byte) (isCharging ? 1 : 0));
    }
}
