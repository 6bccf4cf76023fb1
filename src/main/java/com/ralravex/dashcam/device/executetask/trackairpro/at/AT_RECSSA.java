/*
 * Holds the storage settings for the AT+RECSSA command. These are a continuous-recording
 * percentage, flags for saving G-sensor and GNSS data, and a data overwrite cycle, each stored as
 * a string in TrackAirProMMKV with a Parameters default. getParamsKeys and encodeParams return
 * index-aligned key and value arrays with nulls in slots 0, 5 and 6, and checkParams validates the
 * four incoming fields.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

/**
 * AT+RECSSA
 * Format: AT+RECSSA=<Continuous_percentage>, <Save_G_sensor_data>, <Save_GNSS_data>, <Data_overwrite_cycle>
 */
public class AT_RECSSA extends BaseAT {

    private static final String KEY_CONTINUOUS_PERCENTAGE = "KEY_TRACK_AIR_PRO_RECSSA_CONTINUOUS_PERCENTAGE";
    private static final String KEY_SAVE_G_SENSOR_DATA = "KEY_TRACK_AIR_PRO_RECSSA_SAVE_G_SENSOR_DATA";
    private static final String KEY_SAVE_GNSS_DATA = "KEY_TRACK_AIR_PRO_RECSSA_SAVE_GNSS_DATA";
    private static final String KEY_DATA_OVERWRITE_CYCLE = "KEY_TRACK_AIR_PRO_RECSSA_DATA_OVERWRITE_CYCLE";

    @Override
    public String[] getParamsKeys() {
        // Slot 0 and the trailing slots 5 and 6 have no stored value. encodeParams leaves the same
        // slots null.
        return new String[]{null, KEY_CONTINUOUS_PERCENTAGE, KEY_SAVE_G_SENSOR_DATA,
                KEY_SAVE_GNSS_DATA, KEY_DATA_OVERWRITE_CYCLE, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, getContinuousPercentageStr(), getSaveGsensorDataStr(),
                getSaveGNSSDataStr(), getDataOverwriteCycleStr(), null, null};
    }

    @Override
    public boolean checkParams(String[] params) {
        // params[2] through params[5] map to key slots 1 to 4. The percentage may be up to three
        // characters and is bounded to 50 to 100, so "100" fits the length and "0070" is rejected
        // by length even though it reads as 70. The two save flags accept 0 or 1, and the
        // overwrite cycle accepts 0 to 3.
        return super.checkParams(params)
                && params[2].length() <= 3
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[5].length() == 1 || params[5].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[2], 50, 100) && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[4]) && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2, 3), params[5]);
    }

    /**
     * The percentage default "70" lies inside the 50 to 100 bounds; the other three fields default
     * to "0".
     */
    private static final class Parameters {

        // default: 70
        private static final String CONTINUOUS_PERCENTAGE = "70";

        // default: 0
        private static final String SAVE_G_SENSOR_DATA = "0";

        // default: 0
        private static final String SAVE_GNSS_DATA = "0";

        // default: 0
        private static final String DATA_OVERWRITE_CYCLE = "0";

    }

    /**
     * The getters read their key from TrackAirProMMKV and fall back to the Parameters constant.
     */
    public static String getContinuousPercentageStr() {
        return TrackAirProMMKV.instance().get(KEY_CONTINUOUS_PERCENTAGE, Parameters.CONTINUOUS_PERCENTAGE);
    }

    public static String getSaveGsensorDataStr() {
        return TrackAirProMMKV.instance().get(KEY_SAVE_G_SENSOR_DATA, Parameters.SAVE_G_SENSOR_DATA);
    }

    public static String getSaveGNSSDataStr() {
        return TrackAirProMMKV.instance().get(KEY_SAVE_GNSS_DATA, Parameters.SAVE_GNSS_DATA);
    }

    public static String getDataOverwriteCycleStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_OVERWRITE_CYCLE, Parameters.DATA_OVERWRITE_CYCLE);
    }

}
