package com.ralravex.dashcam.device.host;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Wi-Fi tethering as the device's platform does it: starting it brings the access point ({@link HostWifiAp})
 * up through enabling to enabled, stopping it takes it down through disabling to disabled.
 */
@Implements(ConnectivityManager.class)
public class HostTethering extends ShadowConnectivityManager {
    @Implementation
    protected void startTethering(int type, boolean showProvisioningUi, ConnectivityManager.OnStartTetheringCallback callback) {
        if (type != ConnectivityManager.TETHERING_WIFI) {
            callback.onTetheringFailed();
            return;
        }
        HostWifiAp.setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        HostWifiAp.setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        callback.onTetheringStarted();
    }

    @Implementation
    protected void stopTethering(int type) {
        if (type == ConnectivityManager.TETHERING_WIFI) {
            HostWifiAp.setApState(WifiManager.WIFI_AP_STATE_DISABLING);
            HostWifiAp.setApState(WifiManager.WIFI_AP_STATE_DISABLED);
        }
    }
}
