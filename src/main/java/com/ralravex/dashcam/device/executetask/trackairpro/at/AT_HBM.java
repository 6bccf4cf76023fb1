/*
 * Keeps the harsh-driving settings in TrackAirProMMKV and maps them onto positional command
 * fields: an on/off mode, plus a threshold and a duration each for acceleration, deceleration and
 * cornering. getParamsKeys and encodeParams return parallel ten-slot arrays, so a setting's
 * storage key and current value share one index, and the null slots carry no stored setting.
 * checkParams validates an incoming field list in which each setting sits one index higher than in
 * those arrays. For example, the mode key is at index 1, while its value is checked as params[2].
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

/**
 * HBM
 */
public class AT_HBM extends BaseAT {
    /**
     * Slot order must stay aligned with encodeParams and, shifted by one, with the indexes tested
     * in checkParams; inserting or removing an entry moves every later setting.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_MODE,
                KEY_ACCELERATION_THRESHOLD,
                KEY_ACCELERATION_DURATION,
                KEY_DECELERATION_THRESHOLD,
                KEY_DECELERATION_DURATION,
                KEY_CORNERING_THRESHOLD,
                KEY_CORNERING_DURATION,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        // Values come from the static getters in the same order as the keys, so index i here is
        // the current value of the key at index i in getParamsKeys.
        return new String[]{
                null,
                getModeStr(),
                getAccelerationThresholdStr(),
                getAccelerationDurationStr(),
                getDecelerationThresholdStr(),
                getDecelerationDurationStr(),
                getCorneringThresholdStr(),
                getCorneringDurationStr(),
                null,
                null
        };
    }

    /**
     * Each field must pass both a length cap and a decimal range, and the caps follow the widest
     * allowed value: three characters for 150, two for 50 and one for the 0/1 mode. The parent
     * check runs first and the chain short-circuits, so nothing after it runs once it fails. The
     * cornering threshold starts at 3, not 10, which its default of 3 relies on.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params) &&

                // 检查参数长度
                (params[2].length() == 1 || params[2].isEmpty()) &&
                params[3].length() <= 3 &&
                params[4].length() <= 2 &&
                params[5].length() <= 3 &&
                params[6].length() <= 2 &&
                params[7].length() <= 3 &&
                params[8].length() <= 2 &&

                // 检查参数范围
                MatcherUtil.matchesRangeDEC(params[2], 0, 1) &&
                MatcherUtil.matchesRangeDEC(params[3], 10, 150) &&
                MatcherUtil.matchesRangeDEC(params[4], 10, 50) &&
                MatcherUtil.matchesRangeDEC(params[5], 10, 150) &&
                MatcherUtil.matchesRangeDEC(params[6], 10, 50) &&
                MatcherUtil.matchesRangeDEC(params[7], 3, 150)&&
                MatcherUtil.matchesRangeDEC(params[8], 10, 50);
    }

    /**
     * Enable/disable the HBM feature.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_HBM_MODE";
    /**
     *  Acceleration threshold.
     */
    private static final String KEY_ACCELERATION_THRESHOLD = "KEY_TRACK_AIR_PRO_HBM_ACCELERATION_THRESHOLD";
    /**
     *  Acceleration duration.
     */
    private static final String KEY_ACCELERATION_DURATION = "KEY_TRACK_AIR_PRO_HBM_ACCELERATION_DURATION";
    /**
     *  Deceleration threshold.
     */
    private static final String KEY_DECELERATION_THRESHOLD = "KEY_TRACK_AIR_PRO_HBM_DECELERATION_THRESHOLD";
    /**
     *  Deceleration duration.
     */
    private static final String KEY_DECELERATION_DURATION = "KEY_TRACK_AIR_PRO_HBM_DECELERATION_DURATION";
    /**
     *  Cornering threshold.
     */
    private static final String KEY_CORNERING_THRESHOLD = "KEY_TRACK_AIR_PRO_HBM_CORNERING_THRESHOLD";
    /**
     *  Cornering duration.
     */
    private static final String KEY_CORNERING_DURATION = "KEY_TRACK_AIR_PRO_HBM_CORNERING_DURATION";
    /**
     * Each getter returns the stored string, or the default given as the second argument. The
     * defaults are mode 0, thresholds 30 and 35, and durations 50, and each lies inside the range
     * checkParams enforces for its slot.
     */
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_MODE,
                "0"
        );
    }
    public static String getAccelerationThresholdStr() {
        return TrackAirProMMKV.instance().get(
                KEY_ACCELERATION_THRESHOLD,
                "30"
        );
    }
    public static String getAccelerationDurationStr() {
        return TrackAirProMMKV.instance().get(
                KEY_ACCELERATION_DURATION,
                "50"
        );
    }
    public static String getDecelerationThresholdStr() {
        return TrackAirProMMKV.instance().get(
                KEY_DECELERATION_THRESHOLD,
                "35"
        );
    }
    public static String getDecelerationDurationStr() {
        return TrackAirProMMKV.instance().get(
                KEY_DECELERATION_DURATION,
                "50"
        );
    }
    /**
     * The default of 3 is exactly the lower bound of the cornering range in checkParams, while the
     * other two thresholds have a minimum of 10.
     */
    public static String getCorneringThresholdStr() {
        return TrackAirProMMKV.instance().get(
                KEY_CORNERING_THRESHOLD,
                "3"
        );
    }
    public static String getCorneringDurationStr() {
        return TrackAirProMMKV.instance().get(
                KEY_CORNERING_DURATION,
                "50"
        );
    }
}
