/*
 * Handler for the bare AT command: deal() does nothing and reports true.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

public class MessageAT {
    public MessageAT() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            return true;
        }
    }
}
