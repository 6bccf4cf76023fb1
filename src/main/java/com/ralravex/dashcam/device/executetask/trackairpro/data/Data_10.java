/*
 * Writes the backup battery percentage from BackupBatteryManager as a one-byte body, regardless of
 * any content that was set.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;

import java.util.List;

public class Data_10 extends BaseData {

    @Override
    protected void addContent(List<Byte> list) {
        list.add(BackupBatteryManager.getInstance().getPercentage());
    }
}
