/*
 * Answers a bare "AT" probe from the MCU by writing the raw bytes OK\r\n straight to
 * CommunicationManager, so the reply carries no "+AT:" prefix and never becomes lastMessage.
 */
package com.ralravex.dashcam.device.executetask.mcu.message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;

public class MessageAT {

    @Command("AT")
    @CommandPrefix("")
    public static class At extends BaseMcuAtMessage {
        @Override
        protected void internalDeal() {
            CommunicationManager.getInstance(Utils.getApp()).sendProtocol(bytes("OK\r\n"));
        }
    }
}
