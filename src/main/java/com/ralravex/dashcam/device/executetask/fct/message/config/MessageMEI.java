/*
 * Answers the factory IMEI query by asking the modem on every call rather than using the kept
 * value, and replies with an error when the modem gives none.
 */
package com.ralravex.dashcam.device.executetask.fct.message.config;

import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that reports the IMEI.
 */
public class MessageMEI {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // getImeiDirectly never returns null, so isEmpty is enough; empty means no IMEI or no
            // permission to read it.
            String imei = DeviceInformation.getInstance(getContext()).getImeiDirectly();
            if (imei.isEmpty()) {
                sendError();
            } else {
                // Reply example: imei="861234567890123".
                send(String.format("imei=\"%s\"", imei), true);
            }
            return false;
        }
    }
}
