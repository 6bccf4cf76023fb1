/*
 * Encodes a fourteen-slot DSS report: the event ID in slot 0, GNSS fields for the current command
 * from slot 1, cell info from slot 8 and a null CAN odometer at slot 12, with slot 13 never
 * written.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventDSS extends BaseRespMessage implements IEventTime {
    public String eventId;

    @Override
    public String[] encodeParams() {
        String[] params = new String[14];

        int index = 0;
        params[index++] = eventId;
        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        index += 7;
        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        index += 4;
        params[index++] = null;  //CAN odometer
        return params;
    }
}
