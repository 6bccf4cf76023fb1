/*
 * Turns Wi-Fi off through WifiHotCtl and replies "wifi power off" straight after the call, without
 * checking that Wi-Fi actually went down.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;

public class MessageWST {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            (new WifiHotCtl(getContext())).closeWifi();
            this.send(bytes("wifi power off"), true);
            return false;
        }
    }
}
