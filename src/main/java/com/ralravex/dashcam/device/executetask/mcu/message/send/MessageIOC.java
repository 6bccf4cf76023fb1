/*
 * IOC acknowledgement that runs the base handling and then logs the reply as an error-level line.
 * It also carries source-retained open (1) and closed (0) status constants.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageIOC {

    @Command("IOC")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        protected void internalDeal() {
            super.internalDeal();
            // The second parameter is printed only when present, so a one-field reply logs as
            // "…,value,".
            logger.Log_e(String.format("IOC ack = %s%s,%s,%s" , prefix , cmd , params[0] , params.length > 1 ? params[1] : ""));
        }

        /**
         * Byte values for the IOC state, with 0 meaning closed and 1 meaning open.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Status {
            byte CLOSE = 0;
            byte OPEN = 1;
        }

    }
}
