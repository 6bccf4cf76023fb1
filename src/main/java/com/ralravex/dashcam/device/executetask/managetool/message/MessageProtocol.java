package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

/**
 * AT+PROTOCOL=0|1 selects the TrackAir (0) or TrackAir Pro (1) protocol; a change clears the
 * settings and reboots. Answers the protocol in use.
 */
public class MessageProtocol {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    ProtocolControl.INSTANCE.setProtocol(true);
                } else if ("0".equals(params[0])) {
                    ProtocolControl.INSTANCE.setProtocol(false);
                }
            }
            return (ProtocolControl.INSTANCE.isTrackAirPro() ? "1" : "0").getBytes();
        }
    }
}
