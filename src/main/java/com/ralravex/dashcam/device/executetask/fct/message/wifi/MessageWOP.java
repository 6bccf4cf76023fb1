/*
 * Turns Wi-Fi on through WifiHotCtl and replies "wifi power on" straight after the call, without
 * checking that Wi-Fi actually came up.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;

public class MessageWOP {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            (new WifiHotCtl(getContext())).openWifi();
            this.send(bytes("wifi power on"), true);
            return false;
        }
    }
}
