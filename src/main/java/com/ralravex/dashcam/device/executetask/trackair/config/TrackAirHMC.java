/*
 * Provides hour-meter settings: an enable flag and the initial count. The count is stored as a
 * colon-separated time string and is turned into milliseconds here.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHMC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirHMC implements IProtocolConfig.HMC {
    @Override
    public boolean isEnable() {
        return MessageHMC.At.isHourMeterEnable();
    }

    @Override
    public long getInitHourMeterCountMillis() {
        return hmsToMillis(MessageHMC.At.getInitHourMeterCountStr());
    }

    // Converts an "H:MM:SS" string to milliseconds.
    private static long hmsToMillis(String hms) {
        // For "12:30:05" the result is 12*3600000 + 30*60000 + 5*1000 = 45,005,000 ms. Minutes and
        // seconds are parsed as bytes, and hours as an int.
        String[] s = hms.split(":");
        long h = NumberUtils.parseInt(s[0]) * 3600 * 1000L;
        long m = NumberUtils.parseByte(s[1]) * 60L * 1000L;
        long ms = NumberUtils.parseByte(s[2]) * 1000L;
        return h + m + ms;
    }
}
