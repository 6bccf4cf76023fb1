/*
 * Calls WifiHotCtl.connect with the two given parameters on the WORK dispatcher thread. It replies
 * "wifi joined" on success or raw "ERROR\r\n" bytes otherwise, passing the connect result as the
 * send flag.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;

import java.util.Objects;

public class MessageCCO {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            if(checkParams()){
                // The connect call runs off the calling thread, so deal returns false before the
                // reply is sent.
                DispatchExecutor.getWORK().execute(() -> {
                    final boolean isConnected = (new WifiHotCtl(getContext())).connect(params[0], params[1]);
                    send(bytes(isConnected ? "wifi joined" : "ERROR\r\n"), isConnected);
                });
            }else {
                sendError();
            }
            return false;
        }
        @Override
        public boolean checkParams() {
            // Exactly two non-empty parameters are required. A null, missing or extra parameter
            // fails the check, and deal then replies with the error directly.
            return params != null && params.length == 2 &&
                    !TextUtils.isEmpty(params[0]) &&
                    !TextUtils.isEmpty(params[1]) &&
                    Objects.requireNonNull(params[1]).length() > 0 &&
                    Objects.requireNonNull(params[0]).length() > 0;
        }
    }
}
