/*
 * Hands the two parameters to DealWIFI.connectTcp, getting the DealWIFI instance through
 * getInstance(this). No reply is sent here when the parameters are valid; only the error reply is
 * sent when they are not.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.test.wifi.DealWIFI;

import java.util.Objects;

public class MessageTCP {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            if(checkParams()){
                DealWIFI.getInstance(this).connectTcp(params[0],params[1]);
            }else {
                sendError();
            }
            return false;
        }
        @Override
        public boolean checkParams() {
            // Both parameters must be present and non-empty, and no extra ones are allowed.
            return params != null && params.length == 2 &&
                    !TextUtils.isEmpty(params[0]) &&
                    Objects.requireNonNull(params[0]).length() >0 &&
                    !TextUtils.isEmpty(params[1]) &&
                    Objects.requireNonNull(params[1]).length() >0;
        }
    }
}
