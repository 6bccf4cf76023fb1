/*
 * Builds a twelve-slot DSA report with GNSS data written from slot 0, the alarm type in slot 7 and
 * slots 8 to 11 left null; before sending, alarm types of 105 or lower are stored as the last SIM
 * state.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.DSAManager;

public class RespEventDSA extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        String[] params = new String[12];
        GNSSInfoManager.fillGNSSInfo(params, 0);
        params[7] = String.valueOf(alarmType);
        return params;
    }

    @Override
    public boolean send() {
        // Alarm types above 105 are still sent but are not stored.
        if (alarmType <= 105) {
            DSAManager.saveLastSimState(alarmType);
        }
        return super.send();
    }

    private int alarmType;

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }
}
