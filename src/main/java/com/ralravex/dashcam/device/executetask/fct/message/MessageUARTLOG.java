/*
 * Handler whose deal() performs no action and always returns true.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

public class MessageUARTLOG {

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            return true;
        }
    }
}
