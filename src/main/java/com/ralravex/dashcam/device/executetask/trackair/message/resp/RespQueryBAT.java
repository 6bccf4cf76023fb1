/*
 * Answers the BAT query with power data: external power connected as 1 or 0, its voltage in
 * millivolts, a reserved null slot, the backup battery voltage in volts, charging as 1 or 0, and
 * the LED setting from MessageCFG.At.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;

//*GTBAT:ExternVoltage,ExternVoltageValue,Reserve,BatteryVoltageValue,BatteryChargingStatus,BacklightStatus
//*GTBAT:外部电压是否正常,外部电压值,预留,内部电压值,电池充电状态,背光灯状态
public class RespQueryBAT extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        return new String[] {
                ExternalPowerManager.getInstance().isConnected() ? "1" : "0",
                String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV()),
                null,
                BackupBatteryManager.getInstance().getVoltageInV(),
                BackupBatteryManager.getInstance().isCharging() ? "1" : "0",
                MessageCFG.At.getLEDOn()
        };
    }
}
