/*
 * Builds the signal quality reply from the shared device information singleton, taking rssi from
 * getSingle and ber from getBer without any conversion here.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;

/**
 * AT+CSQ: "+CSQ: rssi,ber" of the registered cell (99 when not known).
 */
public class MessageCSQ {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            DeviceInformation info = DeviceInformation.getInstance(Utils.getApp());
            return ("+CSQ: " + info.getSingle() + "," + info.getBer()).getBytes();
        }
    }
}
