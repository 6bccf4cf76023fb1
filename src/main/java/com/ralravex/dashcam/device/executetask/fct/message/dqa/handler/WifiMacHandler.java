/*
 * Answers request 0220 with the Wi-Fi MAC address. deal() starts getWifiMac(), which does all its
 * work on an IO thread and sends either the address or an error.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;

import java.util.concurrent.TimeUnit;

@Handler("0220")
public class WifiMacHandler extends DQAHandler {
    @Override
    public boolean deal() {
        getWifiMac();
        return true;
    }


    /**
     * Sends the Wi-Fi MAC address without colons, trying up to three times to turn Wi-Fi on first.
     */
    private synchronized void getWifiMac() {
        // One-element array so the lambda can count attempts, since locals captured by a lambda
        // must be effectively final.
        int[] retry = {0};
        RxUtil.runOnIo(emitter -> {
            WifiHotCtl wifiHotCtl = new WifiHotCtl(getContext());
            // Makes at most three open attempts 3 s apart, about 9 s in the worst case, and stops
            // as soon as Wi-Fi reports open.
            while (retry[0] < 3 && !wifiHotCtl.wifiIsOpen()) {
                wifiHotCtl.openWifi();
                TimeUnit.SECONDS.sleep(3);
                retry[0]++;
            }

            if (wifiHotCtl.wifiIsOpen()) {
                String mac = wifiHotCtl.getWifiMac();
                // A null MAC still yields an error even though Wi-Fi is on.
                if (mac == null) {
                    sendError();
                } else {
                    // For example, a MAC of aa:bb:cc:dd:ee:ff is sent as pWIFIMAC:"aabbccddeeff".
                    send(bytes(String.format("pWIFIMAC:\"%s\"", LeUtils.removeColon(mac))), true);
                }
            } else {
                sendError();
            }
        });
    }

}
