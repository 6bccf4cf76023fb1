/*
 * Sends the single parameter as data through DealWIFI and replies "wifi send OK" once sendData
 * returns, without taking any result from it.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.test.wifi.DealWIFI;

import java.util.Objects;

public class MessageTSE {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (checkParams()) {
                // If DealWIFI does not report that it is running, the error reply is sent and no
                // data is passed on.
                if (DealWIFI.getInstance(this).isRunning()) {
                    DealWIFI.getInstance(this).sendData(params[0]);
                    send(bytes("wifi send OK"), true);
                }else{
                    sendError();
                }
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Exactly one non-empty parameter is accepted.
            return params != null && params.length == 1
                    && !TextUtils.isEmpty(params[0])
                    && Objects.requireNonNull(params[0]).length() > 0;
        }
    }
}
