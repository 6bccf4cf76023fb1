/*
 * Ends the current call through the telephony helper and replies with a fixed success line,
 * without checking whether a call was active.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that hangs up the call.
 */
public class MessageECL {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            TelephonyAndSms.endPhone(getContext());
            send("call end", true);
            return false;
        }
    }
}
