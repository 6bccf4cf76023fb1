package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that checks the MCU heartbeat: OK while heartbeats arrive, ERROR once they
 * have stopped.
 */
public class MessageHBD {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (com.ralravex.dashcam.device.executetask.mcu.message.MessageHBD.At.isTimeout()) {
                sendError();
            } else {
                send("mcu heartbeat ok", true);
            }
            return false;
        }
    }
}
