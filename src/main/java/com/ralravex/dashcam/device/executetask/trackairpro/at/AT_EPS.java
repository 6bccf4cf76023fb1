/*
 * Stores low-voltage and protect-voltage thresholds, each with a debounce time, in TrackAirProMMKV
 * at slots 1–4 of a five-position parameter array. String getters feed encodeParams, and int
 * getters parse the same values through NumberUtils. checkParams checks the ranges at indices 2–5.
 * It then requires the low threshold to be above the protect threshold whenever both are nonzero.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class AT_EPS extends BaseAT {
    private static final String KEY_LOW_VOLTAGE_THRESHOLD = "KEY_TRACK_AIR_PRO_EPS_LOW_VOLTAGE_THRESHOLD";
    private static final String KEY_LOW_VOLTAGE_DEBOUNCE_TIME = "KEY_TRACK_AIR_PRO_EPS_LOW_VOLTAGE_DEBOUNCE_TIME";
    private static final String KEY_PROTECT_VOLTAGE_THRESHOLD = "KEY_TRACK_AIR_PRO_EPS_PROTECT_VOLTAGE_THRESHOLD";
    private static final String KEY_PROTECT_VOLTAGE_DEBOUNCE_TIME = "KEY_TRACK_AIR_PRO_EPS_PROTECT_VOLTAGE_DEBOUNCE_TIME";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_LOW_VOLTAGE_THRESHOLD,
                KEY_LOW_VOLTAGE_DEBOUNCE_TIME,
                KEY_PROTECT_VOLTAGE_THRESHOLD,
                KEY_PROTECT_VOLTAGE_DEBOUNCE_TIME
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getLowVoltageThresholdStr(),
                getLowVoltageDebounceTimeStr(),
                getProtectVoltageThresholdStr(),
                getProtectVoltageDebounceTimeStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Both thresholds pass an extra 0 argument to matchesRangeDEC, and both debounce times
        // must be within 5–3600. The length limits of 5 and 4 characters run first and
        // short-circuit the matchers.
        boolean baseCheck = super.checkParams(params)
                && params[2].length() <= 5
                && params[3].length() <= 4
                && params[4].length() <= 5
                && params[5].length() <= 4
                && MatcherUtil.matchesRangeDEC(params[2], 11000, 16000, 0)
                && MatcherUtil.matchesRangeDEC(params[3], 5, 3600)
                && MatcherUtil.matchesRangeDEC(params[4], 8000, 12000, 0)
                && MatcherUtil.matchesRangeDEC(params[5], 5, 3600);

        if (!baseCheck) return false;

        int low = NumberUtils.parseInt(params[2]);
        int protect = NumberUtils.parseInt(params[4]);
        // A zero on either side skips the order rule, which the default thresholds of "0" meet.
        // The ranges overlap at 11000–12000, so low 12000 with protect 11000 passes, while low
        // 11000 with protect 11500 fails and equal values fail too.
        return low == 0 || protect == 0 || low > protect;
    }

    public static String getLowVoltageThresholdStr() {
        return TrackAirProMMKV.instance().get(KEY_LOW_VOLTAGE_THRESHOLD, "0");
    }

    public static String getLowVoltageDebounceTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_LOW_VOLTAGE_DEBOUNCE_TIME, "5");
    }

    public static int getLowVoltageDebounceTime() {
        // The default "5" parses to 5, the smallest debounce time that checkParams allows.
        return NumberUtils.parseInt(getLowVoltageDebounceTimeStr());
    }

    public static int getLowVoltageThreshold() {
        return NumberUtils.parseInt(getLowVoltageThresholdStr());
    }


    public static String getProtectVoltageThresholdStr() {
        return TrackAirProMMKV.instance().get(KEY_PROTECT_VOLTAGE_THRESHOLD, "0");
    }

    public static String getProtectVoltageDebounceTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_PROTECT_VOLTAGE_DEBOUNCE_TIME, "60");
    }

    public static int getProtectVoltageThreshold() {
        return NumberUtils.parseInt(getProtectVoltageThresholdStr());
    }

    public static int getProtectVoltageDebounceTime() {
        return NumberUtils.parseInt(getProtectVoltageDebounceTimeStr());
    }
}
