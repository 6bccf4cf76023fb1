/*
 * OUT acknowledgement with only base behaviour, plus source-retained output levels: 0 is low and 1
 * is high.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageOUT {

    @Command("OUT")
    public static class Ack extends BaseMcuAckMessage {

        @Retention(RetentionPolicy.SOURCE)
        public @interface OutLevel {
            byte LOW = 0;
            byte HIGH = 1;
        }
    }

}
