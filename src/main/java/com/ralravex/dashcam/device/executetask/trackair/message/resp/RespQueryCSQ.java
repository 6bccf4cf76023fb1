/*
 * Replies with two fields, the RSSI value from PhoneStateManager and the getBer value from
 * DeviceInformation, each turned into a string by String.valueOf.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

public class RespQueryCSQ extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        return new String[]{
                String.valueOf(PhoneStateManager.getCsqRSSI()),
                String.valueOf(DeviceInformation.getInstance(Utils.getApp()).getBer())
        };
    }

}
