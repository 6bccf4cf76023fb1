package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCFG;

/**
 * AT+UARTLOG=1|0 switches the MCU's own log on the serial port (sent to the MCU in CFG); answers
 * the state.
 */
public class MessageUARTLOG {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    MessageCFG.Ack.setMcuLogOpen(true);
                } else if ("0".equals(params[0])) {
                    MessageCFG.Ack.setMcuLogOpen(false);
                }
            }
            return (((MessageCFG.Ack) McuMessageFactory.getCFGMessage()).isMcuLogOpen() ? "1" : "0").getBytes();
        }
    }
}
