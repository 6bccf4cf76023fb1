/*
 * Reads the network operator from the platform telephony service and replies with its name and its
 * numeric MCC/MNC code.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that reports the network operator, as +COPS: name and MCC/MNC.
 */
public class MessageCOP {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String numeric = tm.getNetworkOperator();
            // An empty numeric code means no network operator is available, so an error is sent
            // instead of a blank reply; the operator name is not checked and may be empty.
            if (TextUtils.isEmpty(numeric)) {
                sendError();
            } else {
                // Reply example: +COPS:"CHINA MOBILE","46000".
                send(String.format("+COPS:\"%s\",\"%s\"", tm.getNetworkOperatorName(), numeric), true);
            }
            return false;
        }
    }
}
