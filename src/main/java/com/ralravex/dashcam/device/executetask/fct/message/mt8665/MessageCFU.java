package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler for the radio function, as AT+CFUN: "AT+QFCFU=1" turns the radio on
 * (airplane mode off), "0" turns it off; with no parameter it reports +CFUN:1 or +CFUN:0.
 */
public class MessageCFU {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (params != null && params.length == 1 && ("0".equals(params[0]) || "1".equals(params[0]))) {
                SystemInfoUtils.setAirPlaneMode("0".equals(params[0]));
                send("+CFUN:" + params[0], true);
            } else if (params == null || params.length == 0 || params[0].isEmpty()) {
                send("+CFUN:" + (SystemInfoUtils.isAirModeOn(getContext()) ? 0 : 1), true);
            } else {
                sendError();
            }
            return false;
        }
    }
}
