/*
 * Handles the FDA reply during a board upgrade. An OK first parameter makes UpgradeMCU send the
 * next file, while any other value, or no parameter at all, stops the upgrade.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

public class MessageFDA {

    @Command("FDA")
    public static class Ack extends BaseMcuAckMessage {

        @Override
        protected void internalDeal() {
            //FDA,OK/ERROR
            if (params != null && params.length > 0 && "OK".equals(params[0])) {
                //继续下个文件
                UpgradeMCU.getInstance().sendNext();
            } else {
                //stop升级
                UpgradeMCU.getInstance().stopUpgrade();
            }
        }

        /**
         * Answers false to the base resend check, so the base class gets a constant no for FDA.
         */
        @Override
        protected boolean checkReSend() {
            return false;
        }
    }

}
