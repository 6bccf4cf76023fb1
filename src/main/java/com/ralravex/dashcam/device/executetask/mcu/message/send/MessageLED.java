/*
 * LED acknowledgement marked with the "+" command prefix. Its handler only logs the operation.
 * LEDIndex names four LED positions, 0 to 3.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageLED {

    @Command("LED")
    @CommandPrefix("+")
    public static class Ack extends BaseMcuAckMessage {

        /**
         * Replaces the base handling with a single log line.
         */
        @Override
        protected void internalDeal() {
            logger.Log_f("operator LED");
        }
    }

    /**
     * Positions used to address each LED: power 0, GPS 1, REC 2, cell 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LEDIndex {
        byte POWER = 0;
        byte GPS = 1;
        byte REC = 2;
        byte CELL = 3;
    }

}
