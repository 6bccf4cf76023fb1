/*
 * Gives time settings for IProtocolConfig.TMA: the sign and NTP server come from MessageTMA.At,
 * while the hour and minute offsets are fixed at "00", the UTC time is an empty string and
 * daylight saving is off.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirTMA implements IProtocolConfig.TMA {
    @Override
    public String getSign() {
        return MessageTMA.At.getSignStr();
    }

    @Override
    public String getHourOffset() {
        // Fixed value; together with getMinuteOffset the reported offset is zero hours and zero
        // minutes, whatever the sign.
        return "00";
    }

    @Override
    public String getMinuteOffset() {
        return "00";
    }

    @Override
    public String getUtcTime() {
        return "";
    }

    @Override
    public boolean isDaylightSaving() {
        return false;
    }

    @Override
    public String getNTPAddress() {
        return MessageTMA.At.getNTPAddress();
    }

    @Override
    public String getNTPServerPort() {
        return MessageTMA.At.getNTPServerPort();
    }
}
