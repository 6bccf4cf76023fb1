/*
 * Replies with the CAN car model ID, car name and sync status, then two null slots.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;

public class RespQueryCML extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        CANOtherData otherData = CANOtherData.getInstance();
        String carModelID = otherData.getCarModelID();
        String carName = otherData.getCarName();

        int syncStatus = otherData.getSyncStatus();
        // Status values above 4 are reported as 2, so 7 becomes "2"; values up to 4 pass through
        // unchanged.
        if (syncStatus > 4) {
            syncStatus = 2;
        }
        return new String[]{carModelID, carName, String.valueOf(syncStatus), null, null};
    }

}
