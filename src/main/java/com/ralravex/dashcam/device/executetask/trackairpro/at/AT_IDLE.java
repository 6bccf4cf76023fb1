/*
 * Stores the engine-idle detection settings, an on/off mode and three timing values, in
 * TrackAirProMMKV and maps them to positional fields. getParamsKeys and encodeParams return
 * parallel arrays indexed the same way. checkParams reads each setting one position further on, so
 * the mode at index 1 is validated as params[2].
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

/**
 * IDLE
 * 怠速
 */
public class AT_IDLE extends BaseAT {
    /**
     * Keep in step with encodeParams; the first and last slots are null and have no stored
     * setting.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_MODE,
                KEY_TIME_TO_STATIONARY,
                KEY_TIME_TO_MOVEMENT,
                KEY_TIME_TO_IGNITION_OFF,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getModeStr(),
                getTimetoStationaryStr(),
                getTimetoMovementStr(),
                getTimetoIgnitionOffStr(),
                null
        };
    }

    /**
     * Mode, time to movement and time to ignition off are single-character fields that may also be
     * empty. Time to stationary allows two characters, for values up to 30. Only the ignition-off
     * range check passes an extra argument, 0, to matchesRangeDEC.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params) &&

                // 检查参数长度
                (params[2].length() == 1 || params[2].isEmpty()) &&
                params[3].length() <= 2 &&
                (params[4].length() == 1 || params[4].isEmpty()) &&
                (params[5].length() == 1 || params[5].isEmpty()) &&

                // 判断参数范围
                MatcherUtil.matchesRangeDEC(params[2], 0, 1) &&
                MatcherUtil.matchesRangeDEC(params[3], 1, 30) &&
                MatcherUtil.matchesRangeDEC(params[4], 1, 5) &&
                MatcherUtil.matchesRangeDEC(params[5], 1, 5, 0);
    }

    /**
     * Enable/disable engine idling detection.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_IDLE_MODE";
    /**
     * Time to stationary.
     */
    private static final String KEY_TIME_TO_STATIONARY = "KEY_TRACK_AIR_PRO_IDLE_TIME_TO_STATIONARY";
    /**
     * Time to movement.
     */
    private static final String KEY_TIME_TO_MOVEMENT = "KEY_TRACK_AIR_PRO_IDLE_TIME_TO_MOVEMENT";
    /**
     * Time to ignition off.
     */
    private static final String KEY_TIME_TO_IGNITION_OFF = "KEY_TRACK_AIR_PRO_IDLE_TIME_TO_IGNITION_OFF";

    /**
     * The defaults are mode 0, time to stationary 2, time to movement 1 and time to ignition off
     * 1, each within the range checkParams enforces for that slot.
     */
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_MODE,
                "0"
        );
    }
    public static String getTimetoStationaryStr() {
        return TrackAirProMMKV.instance().get(
                KEY_TIME_TO_STATIONARY,
                "2"
        );
    }
    public static String getTimetoMovementStr() {
        return TrackAirProMMKV.instance().get(
                KEY_TIME_TO_MOVEMENT,
                "1"
        );
    }
    public static String getTimetoIgnitionOffStr() {
        return TrackAirProMMKV.instance().get(
                KEY_TIME_TO_IGNITION_OFF,
                "1"
        );
    }
}
