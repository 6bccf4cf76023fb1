/*
 * Encodes a seventeen-slot ignition report: a null odometer, a fixed "0" fuel level and the
 * ignition duration, then GNSS fields from slot 3 and cell info from slot 10, followed by a null
 * CAN odometer, the total hour-meter count and the total mileage.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.trackair.IResp_IGN_IGF;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;

public class RespEventIGN_IGF extends BaseRespMessage implements IResp_IGN_IGF, IEventTime {
    /**
     * Stays 0 until setDurationOfIgnition is called, so an unset duration is sent as "0".
     */
    private long durationOfIgnition;

    @Override
    public String[] encodeParams() {
        String[] params = new String[17];
        int index = 0;
        //odometer, int, not support
        params[index++] = null;
        //Real time fuel level liter value, Numeric <16>	,not supported  set to 0.
        params[index++] = "0";
        //Engine Duration time, Numeric <8>
        params[index++] = String.valueOf(durationOfIgnition);
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        // After the four cell slots, index is 14, so the last three writes land exactly on slots
        // 14 to 16 of the seventeen.
        index += 4;
        params[index++] = null; //CAN odometer
        params[index++] = HourMeterCountManager.getTotalHourMeterCount();
        params[index++] = MileageManager.getTotalMileage();
        return params;
    }

    @Override
    public void setDurationOfIgnition(long durationOfIgnition) {
        this.durationOfIgnition = durationOfIgnition;
    }
}
