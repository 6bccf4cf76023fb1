/*
 * SLP acknowledgement whose handler only logs entry into sleep mode.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageSLP {

    @Command("SLP")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        protected void internalDeal() {
            logger.Log_f("go into sleep mode");
        }
    }

}
