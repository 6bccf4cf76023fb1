/*
 * Declares the acknowledgement type for the MCU's "VGN" command with all behaviour inherited from
 * BaseMcuAckMessage, plus two source-only byte status codes, 2 and 3.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageVGN {

    @Command("VGN")
    public static class Ack extends BaseMcuAckMessage {

        @Retention(RetentionPolicy.SOURCE)
        public @interface Status {
            byte CONFIRM_VGF = 2;
            byte CONFIRM_VGN = 3;
        }
    }
}
