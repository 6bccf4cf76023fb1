/*
 * INF acknowledgement whose send passes straight to the base send. Its handler is empty, so a
 * reply causes no action in this class.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageINF {

    @Command("INF")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        public void send(Object... params) {
            super.send(params);
        }

        /**
         * The empty body replaces the base handling entirely, not just extends it.
         */
        @Override
        protected void internalDeal() {
            //放到定时任务中去
        }
    }

}
