/*
 * Answers an incoming call through the telephony helper and always replies "call answer", without
 * checking whether a call was ringing.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that answers the ringing call.
 */
public class MessageACL {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            TelephonyAndSms.autoAnswerPhone(getContext());
            send("call answer", true);
            return false;
        }
    }
}
