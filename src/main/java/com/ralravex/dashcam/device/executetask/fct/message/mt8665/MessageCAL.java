/*
 * Dials the single number parameter through the telephony helper and echoes it back; a missing,
 * empty or extra parameter gets an error reply instead.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that dials the number given: "AT+QFCAL=10086".
 */
public class MessageCAL {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (checkParams()) {
                TelephonyAndSms.callPhone(getContext(), params[0]);
                send(String.format("calling \"%s\"", params[0]), true);
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Only the count and emptiness are checked, so any text, digits or not, is passed to
            // the dialer.
            return params != null && params.length == 1 && !TextUtils.isEmpty(params[0]);
        }
    }
}
