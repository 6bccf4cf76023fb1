/*
 * Exposes the TrackAirPro Wi-Fi settings held by AT_WIFI through the shared IProtocolConfig.WFS
 * interface, covering access-point name, password and band, station-mode name and password, and
 * the operating mode.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_WIFI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProWFS implements IProtocolConfig.WFS {

    @Override
    public String getAP_SSID() {
        return AT_WIFI.getSSIDStr();
    }

    @Override
    public String getAP_PWD() {
        return AT_WIFI.getPasswordStr();
    }

    @Override
    public String getApBandMode() {
        return AT_WIFI.getAPBandModeStr();
    }

    /**
     * The STA getters read AT_WIFI's station-mode values, which are kept apart from the AP_ values
     * above.
     */
    @Override
    public String getSTA_SSID() {
        return AT_WIFI.getSTASSIDStr();
    }

    @Override
    public String getSTA_PWD() {
        return AT_WIFI.getSTAPasswordStr();
    }

    @Override
    public String getMode() {
        return AT_WIFI.getModeStr();
    }
}
