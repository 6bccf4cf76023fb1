package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.managetool.ManageToolMessageDispatcher;

/**
 * AT+ESLP=1 holds the log output to the serial port while the tool sends commands; AT+ESLP=0
 * lets it go on and dispatches the multi-package commands cached meanwhile.
 */
public class MessageESLP {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    MTLogUtil.notifySendingCommand(true);
                } else if ("0".equals(params[0])) {
                    MTLogUtil.notifySendingCommand(false);
                    ManageToolMessageDispatcher.onExitESLP();
                }
            }
            return (MTLogUtil.isSendingCommand() ? "1" : "0").getBytes();
        }
    }
}
