/*
 * Holds the time settings: time zone, daylight saving flag, and NTP server host and port, stored
 * in TrackAirProMMKV. The host defaults to time.windows.com and the port to 123. Keys and encoded
 * values share one six-slot layout, with null at positions 0 and 3, and checkParams reads each
 * incoming value one index later. Decoding is handed to MessageTMA.At.handleTMA.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;

public class AT_TMA extends BaseAT {

    private static final String KEY_TIME_ZONE = "KEY_TRACK_AIR_PRO_TMA_TIME_ZONE";
    private static final String KEY_DAYLIGHT_SAVING = "KEY_TRACK_AIR_PRO_TMA_DAYLIGHT_SAVING";
    private static final String KEY_NTP_SERVER_IP_OR_DOMAIN_NAME = "KEY_TRACK_AIR_PRO_TMA_NTP_SERVER_IP_OR_DOMAIN_NAME";
    private static final String KEY_NTP_SERVER_PORT = "KEY_TRACK_AIR_PRO_TMA_NTP_SERVER_PORT";

    @Override
    public String[] getParamsKeys() {
        // Slots 0 and 3 have no storage key here, and encodeParams leaves the same slots null so
        // both arrays line up index by index.
        String[] keys = {
                null,
                KEY_TIME_ZONE,
                KEY_DAYLIGHT_SAVING,
                null,
                KEY_NTP_SERVER_IP_OR_DOMAIN_NAME,
                KEY_NTP_SERVER_PORT,
        };
        return keys;
    }

    @Override
    public String[] encodeParams() {
        String[] params = {
                null,
                getTimeZoneStr(),
                getDaylightSavingStr(),
                null,
                getNTPServerIPorDomainNameStr(),
                getNTPServerPortStr(),
        };
        return params;
    }

    @Override
    public boolean checkParams(String[] params) {
        boolean check = true;
        // The time zone must be -48 to 48 in at most three characters, so '-48' fits. Daylight
        // saving must be a single 0 or 1. The host may be at most 64 characters, and the port must
        // be 0 to 65535 in at most five digits.
        check = super.checkParams(params)
                && (params[2].length() <= 3)
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[5].length() <= 64)
                && (params[6].length() <= 5)
                && MatcherUtil.matchesRangeDEC(params[2], -48, 48)
                && MatcherUtil.matchesRangeDEC(params[3], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[6], 0, 65535);
        return check;
    }

    @Override
    public void decodeParams() {
        MessageTMA.At.handleTMA();
    }

    public static String getTimeZoneStr() {
        return TrackAirProMMKV.instance().get(KEY_TIME_ZONE, "0");
    }

    public static String getDaylightSavingStr() {
        return TrackAirProMMKV.instance().get(KEY_DAYLIGHT_SAVING, "0");
    }

    public static String getNTPServerIPorDomainNameStr() {
        return TrackAirProMMKV.instance().get(KEY_NTP_SERVER_IP_OR_DOMAIN_NAME, "time.windows.com");
    }

    public static String getNTPServerPortStr() {
        return TrackAirProMMKV.instance().get(KEY_NTP_SERVER_PORT, "123");
    }

    /**
     * Parses the stored zone string, default '0', into an int in the range that checkParams
     * enforced.
     */
    public static int getTimezone() {
        return NumberUtils.parseInt(getTimeZoneStr());
    }

}
