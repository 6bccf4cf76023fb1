/*
 * Replies with the CAN serial number, passed as is even when null, followed by four null slots.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;

public class RespQueryCSN extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        String sn = CANOtherData.getInstance().getSn();
        return new String[]{sn, null, null, null, null};
    }

}
