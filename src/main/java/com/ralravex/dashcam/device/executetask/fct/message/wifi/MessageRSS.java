/*
 * Reports the signal level of a named access point. deal starts a scan through DealWIFI, blocks
 * for about two seconds, then searches the scan results for an exact SSID match. It replies wifi
 * rssi="<level>" on a match, or sends the error reply if none matches.
 */
package com.ralravex.dashcam.device.executetask.fct.message.wifi;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.test.wifi.DealWIFI;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MessageRSS {
    public static class At extends BaseFctMessage{
        @Override
        public boolean deal() {
            if(checkParams()){
                String targetSSID = params[0];
                DealWIFI.getInstance(this).startScan();
                // Joining the current thread cannot finish early, so this blocks the thread that
                // called deal for the full two seconds unless it is interrupted.
                try {
                    // wait for the scan to complete
                    Thread.currentThread().join(TimeUnit.SECONDS.toMillis(2));
                } catch (InterruptedException e) {

                }
                List<ScanResult> list = DealWIFI.getInstance(this).getScanData();
                for(ScanResult result:list){
                    if(targetSSID != null && targetSSID.equals(result.SSID)){
                        send(bytes(String.format("wifi rssi=\"%s\"", result.level)), true);
                        // Clearing targetSSID stops later entries with the same SSID from sending
                        // a second reply. It also marks the search as successful for the check
                        // below.
                        targetSSID = null;
                    }
                }
                if(targetSSID != null){
                    sendError();
                }
            }else {
                sendError();
            }
            return false;
        }
        @Override
        public boolean checkParams() {
            // Exactly one non-empty parameter, the SSID to look for, is accepted.
            return params != null && params.length == 1 &&
                    !TextUtils.isEmpty(params[0]) &&
                    Objects.requireNonNull(params[0]).length() > 0;
        }
    }
}
