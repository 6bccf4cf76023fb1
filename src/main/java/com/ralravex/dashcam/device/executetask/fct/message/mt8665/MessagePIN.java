/*
 * Replies with the same SIM state text that the manage-tool CPIN handler uses, so both channels
 * report the same value; no parameters are read.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageSIMCODE;

/**
 * Factory-test handler that reports the SIM state, as +CPIN.
 */
public class MessagePIN {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            send("+CPIN:" + MessageSIMCODE.getSimStatus(), true);
            return false;
        }
    }
}
