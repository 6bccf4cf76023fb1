/*
 * Replies with the CAN version string, left null if it is null, followed by four null slots.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;

public class RespQueryCVN extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        String version = CANOtherData.getInstance().getVersion();
        return new String[]{version, null, null, null, null};
    }

}
