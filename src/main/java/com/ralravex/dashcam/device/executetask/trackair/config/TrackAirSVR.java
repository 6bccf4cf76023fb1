/*
 * Reads SVR settings through static MessageSVR methods rather than an At instance. Numeric
 * settings arrive as strings and are converted with NumberUtils.parseInt on each call.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSVR;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirSVR implements IProtocolConfig.SVR {
    @Override
    public boolean isEnable() {
        return MessageSVR.isEnable();
    }

    @Override
    public String getGhostMACAddress() {
        return MessageSVR.getGhostMACAddressStr();
    }

    @Override
    public int getConnectInterval() {
        // The interval, fail count and report interval are parsed on every call; what an
        // unparsable string yields is decided by NumberUtils.parseInt.
        return NumberUtils.parseInt(MessageSVR.getConnectIntervalStr());
    }

    @Override
    public int getConnectFailCount() {
        return NumberUtils.parseInt(MessageSVR.getConnectFailCountStr());
    }

    @Override
    public String getMatchConnectedIMEI() {
        return MessageSVR.getMatchConnectedIMEIStr();
    }

    @Override
    public int getBTIReportInterval() {
        return NumberUtils.parseInt(MessageSVR.getBTIReportIntervalStr());
    }
}
