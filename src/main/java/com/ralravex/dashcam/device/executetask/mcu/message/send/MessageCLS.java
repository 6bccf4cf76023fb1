/*
 * CLS acknowledgement that keeps all base handling unchanged. Its only addition is a
 * source-retained set of status codes, where 0 is the default notification.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageCLS {

    @Command("CLS")
    public static class Ack extends BaseMcuAckMessage {

        /**
         * 0：默认通知
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Status {
            byte DEFAULT = 0;
        }
    }

}
