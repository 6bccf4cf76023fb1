/*
 * OFF acknowledgement. It supplies an empty request separator to the base class, and on a reply it
 * only logs that off mode was entered.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageOFF {

    @Command("OFF")
    public static class Ack extends BaseMcuAckMessage {

        /**
         * Returns an empty string in place of the base class's separator for the request command.
         */
        @Override
        protected String getRequestCmdSeparator() {
            return "";
        }

        @Override
        protected void internalDeal() {
            logger.Log_f("enter off mode!!!");
        }
    }

}
