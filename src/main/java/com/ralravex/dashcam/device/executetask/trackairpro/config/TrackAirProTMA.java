/*
 * Derives the time zone sign, hour offset and minute offset from the AT_TMA timezone value, which
 * counts 15-minute steps. The NTP and daylight saving settings are passed through unchanged.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_TMA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Time zone related parameter configuration
 */
public class TrackAirProTMA implements IProtocolConfig.TMA {

    @Override
    public String getSign() {
        return AT_TMA.getTimezone() < 0 ? "-" : "+";
    }

    @Override
    public String getHourOffset() {
        // Each timezone step is 15 minutes. A value of -22 gives -330 minutes, so the hour offset
        // is 5 and getMinuteOffset gives 30. The sign comes separately from getSign.
        return String.valueOf(Math.abs(AT_TMA.getTimezone() * 15 / 60));
    }

    @Override
    public String getMinuteOffset() {
        return String.valueOf(Math.abs(AT_TMA.getTimezone() * 15 % 60));
    }

    @Override
    public String getNTPAddress() {
        return AT_TMA.getNTPServerIPorDomainNameStr();
    }

    @Override
    public String getNTPServerPort() {
        return AT_TMA.getNTPServerPortStr();
    }

    @Override
    public boolean isDaylightSaving() {
        return "1".equals(AT_TMA.getDaylightSavingStr());
    }

    @Override
    public String getUtcTime() {
        return "";
    }
}
