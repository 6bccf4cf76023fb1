/*
 * Answers the factory restart command: it replies first, then asks RebootManager to restart the
 * device.
 */
package com.ralravex.dashcam.device.executetask.fct.message.config;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

/**
 * Factory-test handler that restarts the device after replying.
 */
public class MessageRRT {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // The reply goes out before the restart starts; in the other order the tester could
            // get no answer.
            send("Reboot ...", true);
            RebootManager.reboot();
            return false;
        }
    }
}
