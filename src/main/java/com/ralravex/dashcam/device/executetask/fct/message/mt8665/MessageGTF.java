/*
 * Stops the shared GSM forwarding task singleton, the same instance MessageGTO starts, and replies
 * with a fixed line.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.fct.task.GSMTransTask;

/**
 * Factory-test handler that stops the forwarding started by MessageGTO.
 */
public class MessageGTF {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            GSMTransTask.getInstance().stop();
            send("GSM Trans Off", true);
            return false;
        }
    }
}
