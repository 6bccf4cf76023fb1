/*
 * Turns the Wi-Fi test on or off from a single 0/1 argument. The running WIFIManager is kept in
 * the handler's field so that a later call can stop it.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.test.wifi.WIFIManager;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageWAP {
    public MessageWAP() {
    }

    public static class At extends BaseFctMessage {
        /**
         * Holds the manager started by the last "1". It is null until then and is not cleared
         * after stop.
         */
        WIFIManager wifiManager;

        @Override
        public boolean deal() {
            if (checkParams()) {
                if (TextUtils.equals(params[0], "0")) {
                    if (wifiManager != null)
                        wifiManager.stop();
                } else {
                    // Any running manager is stopped before a fresh one replaces it, so repeated
                    // "1" commands do not leave two running.
                    if (wifiManager != null)
                        wifiManager.stop();
                    wifiManager = new WIFIManager(getContext());
                    wifiManager.start();
                }
                sendOK();
            } else {
                sendError();
            }
            return false;
        }

        Pattern pattern = Pattern.compile("[01]");

        @Override
        public boolean checkParams() {
            // A null or empty argument fails here before requireNonNull is reached, so the check
            // returns false rather than throwing.
            return params != null && params.length == 1 && !TextUtils.isEmpty(params[0]) && pattern.matcher(Objects.requireNonNull(params[0])).matches();
        }
    }
}
