package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.fct.task.GSMTransTask;

/**
 * Factory-test handler that starts forwarding the modem's error log to the serial port.
 */
public class MessageGTO {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            GSMTransTask.getInstance().runTask();
            send("GSM Trans On", true);
            return false;
        }
    }
}
