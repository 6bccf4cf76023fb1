package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

/**
 * AT+NMEALOG=1|0 switches the logging of each GNSS fix with its NMEA sentences; answers the state.
 */
public class MessageNMEALOG {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    GNSSManager.isOpenNmeaLog = true;
                } else if ("0".equals(params[0])) {
                    GNSSManager.isOpenNmeaLog = false;
                }
            }
            return (GNSSManager.isOpenNmeaLog ? "1" : "0").getBytes();
        }
    }
}
