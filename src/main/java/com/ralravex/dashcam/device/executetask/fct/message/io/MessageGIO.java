package com.ralravex.dashcam.device.executetask.fct.message.io;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;

/**
 * Factory-test handler that reports the IO level the MCU last gave in its heartbeat.
 */
public class MessageGIO {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // Reply example: io level="1".
            send(String.format("io level=\"%s\"", McuTaskControlManager.getInstance().getOutLevel()), true);
            return false;
        }
    }
}
