/*
 * Replies to the CGSN request with the IMEI from DeviceInformation's getImeiDirectly, as raw
 * string bytes; send then appends CRLF.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;

public class MessageCGSN {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            return DeviceInformation.getInstance(Utils.getApp()).getImeiDirectly().getBytes();
        }
    }

}
