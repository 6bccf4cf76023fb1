package com.ralravex.dashcam.device.executetask.fct.message.io;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;

/**
 * Factory-test handler that reports the serial number the MCU gave in RDY.
 */
public class MessageSER {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            String sn = MessageRDY.Ack.getSN();
            if (TextUtils.isEmpty(sn)) {
                sendError();
            } else {
                // Reply example: sn="A1B2C3".
                send(String.format("sn=\"%s\"", sn), true);
            }
            return false;
        }
    }
}
