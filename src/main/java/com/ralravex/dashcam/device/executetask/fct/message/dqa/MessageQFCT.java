/*
 * Runs a DQA factory command: the first parameter is the code and the optional second is the
 * sub-command. The matching shared handler gets this request's prefix, cmd and params and then
 * produces the reply itself.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * DQA command in factory mode: "AT+QFCT=code[,control]" runs the handler of that code.
 */
public class MessageQFCT {

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (params == null || params.length < 1) {
                sendError();
                return false;
            }
            // "AT+QFCT=9005" gives subCmd "", which matches handlers declared without control.
            String subCmd = params.length > 1 ? params[1] : "";
            DQAHandler handler = DQAHandlerFactory.get(params[0], subCmd);
            if (handler == null) {
                sendError();
                return false;
            }
            // The handler object is reused across requests, so these fields must be set before
            // each deal call.
            handler.prefix = prefix;
            handler.cmd = cmd;
            handler.params = params;
            return handler.deal();
        }

        /**
         * No OK is added here because the DQA handler sends its own.
         */
        @Override
        public boolean isNeedOk() {
            return false;
        }
    }
}
