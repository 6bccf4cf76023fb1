package com.ralravex.dashcam.deviceserver.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.ralravex.dashcam.device.systemapi.ApUtil;

/**
 * Hotspot settings the mobile app connects with.
 */
public class WifiUtils {

    /**
     * @param type 0 for the SSID of the hotspot, 1 for its password
     * @return the value, or "" when the hotspot has no configuration
     */
    public static String getApSSIDAndPwd(Context context, int type) {
        WifiConfiguration configuration = ApUtil.getWifiApConfiguration(context);
        if (configuration == null) {
            return "";
        }
        String value = type == 0 ? configuration.SSID : configuration.preSharedKey;
        return value == null ? "" : value;
    }
}
