/*
 * Maps four stored settings to fixed slots of an AT parameter array: a mode flag, an interval, an
 * HHMM time and a randomness flag, all read from TrackAirProMMKV. getParamsKeys and encodeParams
 * must keep the same slot order so that each key lines up with its current value. checkParams
 * checks incoming arrays at indices one above those slots. getRebootTime turns the stored time and
 * the flag into a byte pair through DateTimeUtil.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class AT_DOG extends BaseAT {

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_DOG_MODE";
    private static final String KEY_INTERVAL = "KEY_TRACK_AIR_PRO_DOG_INTERVAL";
    private static final String KEY_TIME = "KEY_TRACK_AIR_PRO_DOG_TIME";
    private static final String KEY_TIME_RANDOMNESS = "KEY_TRACK_AIR_PRO_DOG_TIME_RANDOMNESS";

    @Override
    public String[] getParamsKeys() {
        // Null entries are positions with no stored key, and this order must match encodeParams
        // entry for entry.
        return new String[]{
                KEY_MODE,
                null,
                KEY_INTERVAL,
                KEY_TIME,
                KEY_TIME_RANDOMNESS,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getModeStr(),
                null,
                getIntervalStr(),
                getTimeStr(),
                getTimeRandomnessStr(),
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Each checked index is one above its key slot. params[1] is the mode (0–1), params[3] is
        // the interval (one or two digits, 1–30), params[4] is a four-digit HHMM time or empty,
        // and params[5] is the 0/1 randomness flag.
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 4 || params[4].isEmpty())
                && (params[5].length() == 1 || params[5].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[1], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[3], 1, 30)
                && DateTimeUtil.isHHMMValid(params[4], true)
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[5]);
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getIntervalStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERVAL, "7");
    }

    public static String getTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_TIME, "0300");
    }

    public static String getTimeRandomnessStr() {
        return TrackAirProMMKV.instance().get(KEY_TIME_RANDOMNESS, "0");
    }

    public static boolean isTimeRandomness() {
        // Only the exact string "1" turns randomness on, and any other stored value reads as off.
        return "1".equals(getTimeRandomnessStr());
    }

    public static Pair<Byte, Byte> getRebootTime() {
        // The result is recomputed on every call from the stored HHMM string, the fixed arguments
        // 3, 0 and 60, and the randomness flag.
        return DateTimeUtil.getRandomnessTime(getTimeStr(), 3, 0, 60, isTimeRandomness());
    }
}
