/*
 * STP acknowledgement that overrides the whole deal step. It logs the stop mode and returns false
 * without any base handling.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageSTP {

    @Command("STP")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        public boolean deal() {
            logger.Log_f("enter stp mode!!!");
            // Returns false after logging and does no further work.
            return false;
        }
    }
}
