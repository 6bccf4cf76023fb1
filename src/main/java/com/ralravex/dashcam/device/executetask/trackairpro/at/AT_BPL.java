/*
 * Stores two alarm percentages in TrackAirProMMKV, with defaults 20 and 10. The four-slot key and
 * encode arrays hold them in slots 1 and 2. checkParams accepts a new pair only when the second
 * value is 0 or below the first, and the byte getters parse the stored strings for numeric use.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class AT_BPL extends BaseAT {

    private static final String KEY_ALARM_PERCENTAGE_1 = "KEY_TRACK_AIR_PRO_BPL_ALARM_PERCENTAGE_1";
    private static final String KEY_ALARM_PERCENTAGE_2 = "KEY_TRACK_AIR_PRO_BPL_ALARM_PERCENTAGE_2";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_ALARM_PERCENTAGE_1,
                KEY_ALARM_PERCENTAGE_2,
                null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getAlarmPercentage1Str(),
                getAlarmPercentage2Str(),
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Format and range checks run first (at most two digits each, 5 to 50 for params[2]), so
        // the byte parsing below only sees short values that already passed them.
        boolean valid = super.checkParams(params)
                && params[2].length() <= 2
                && params[3].length() <= 2
                && MatcherUtil.matchesRangeDEC(params[2], 5, 50)
                && MatcherUtil.matchesRangeDEC(params[3], 5, 20, 0);
        if (!valid) {
            return false;
        }
        byte percentage1 = NumberUtils.parseByte(params[2]);
        byte percentage2 = NumberUtils.parseByte(params[3]);
        // The second value must be 0 or strictly below the first: 20 and 10 pass, 20 and 20 fail,
        // 15 and 0 pass.
        valid = (percentage2 == 0 || percentage2 < percentage1);
        return valid;
    }

    public static String getAlarmPercentage1Str() {
        return TrackAirProMMKV.instance().get(KEY_ALARM_PERCENTAGE_1, "20");
    }

    public static String getAlarmPercentage2Str() {
        return TrackAirProMMKV.instance().get(KEY_ALARM_PERCENTAGE_2, "10");
    }

    public static byte getAlarmPercentage1() {
        return NumberUtils.parseByte(getAlarmPercentage1Str());
    }

    public static byte getAlarmPercentage2() {
        return NumberUtils.parseByte(getAlarmPercentage2Str());
    }
}
