/*
 * RST acknowledgement whose handler only logs the reboot.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageRST {

    @Command("RST")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        protected void internalDeal() {
            // Replaces the base handling with a log line.
            LoggerUtil.i("0903","MessageRST","reboot!!! ");
        }
    }

}
