/*
 * Reports the Wi-Fi settings held by MessageWFS.At: SSID and password for the AP side and for the
 * STA side, the AP band mode and the overall mode, all as strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWFS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirWFS implements IProtocolConfig.WFS {
    @Override
    public String getAP_SSID() {
        return MessageWFS.At.getSSID();
    }

    @Override
    public String getAP_PWD() {
        return MessageWFS.At.getPWD();
    }

    @Override
    public String getSTA_SSID() {
        return MessageWFS.At.getSTA_SSID();
    }

    @Override
    public String getSTA_PWD() {
        return MessageWFS.At.getSTA_PWD();
    }

    @Override
    public String getApBandMode() {
        return MessageWFS.At.getAPBandMode();
    }

    @Override
    public String getMode() {
        return MessageWFS.At.getModeStr();
    }
}
