/*
 * Replies with a single field, the ICCID read from the shared DeviceInformation instance.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;

public class RespQueryCID extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        String cid = DeviceInformation.getInstance(Utils.getApp()).getIcCid();
        return new String[]{cid};
    }

}
