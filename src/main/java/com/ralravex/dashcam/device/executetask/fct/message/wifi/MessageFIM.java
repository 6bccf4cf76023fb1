/*
 * Reports the Wi-Fi MAC as wifi mac="<mac>" from a WORK dispatcher task, so the reply comes after
 * deal returns.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;

public class MessageFIM {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            DispatchExecutor.getWORK().execute(()->{
                WifiHotCtl wifiHotCtl = new WifiHotCtl(getContext());
                if(wifiHotCtl.wifiIsOpen()){
                    String wifiMac = wifiHotCtl.getWifiMac();
                    // Wi-Fi must be on and the MAC must be non-null, and either failure sends the
                    // error reply.
                    if(wifiMac == null){
                        sendError();
                    }else{
                        send(bytes(String.format("wifi mac=\"%s\"", wifiMac)), true);
                    }
                }else {
                    sendError();
                }
            });
            return false;
        }
    }
}
