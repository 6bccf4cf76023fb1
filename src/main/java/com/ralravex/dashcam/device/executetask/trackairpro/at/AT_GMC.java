/*
 * Supplies and validates the parameters of a command with two single-digit settings, mode and
 * location request number limit. Both are read from TrackAirProMMKV under fixed keys, with "0" as
 * the default. encodeParams builds a four-slot array matching KEYS_OF_PARAMS with the last two
 * slots null, and checkParams adds per-field rules to the base check.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class AT_GMC extends BaseAT {

    /**
     * These keys carry no id suffix, so one stored value serves every encode.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_GMC_MODE";
    private static final String KEY_LOCATION_REQUEST_NUMBER_LIMIT = "KEY_TRACK_AIR_PRO_GMC_LOCATION_REQUEST_NUMBER_LIMIT";

    // value of mode       KEY_MODE = 0或者1

    // value of location request number limit   KEY_LOCATION_REQUEST_NUMBER_LIMIT = 0或者1
    private static final String[] KEYS_OF_PARAMS = {
            KEY_MODE,
            KEY_LOCATION_REQUEST_NUMBER_LIMIT,
            null,
            null,
    };

    @Override
    public String[] getParamsKeys() {
        return KEYS_OF_PARAMS.clone();
    }

    @Override
    public String[] encodeParams() {
        String[] paramsValues = new String[4];
        paramsValues[0] = getModeStr();
        paramsValues[1] = getLocationRequestNumberLimitStr();
        paramsValues[2] = null;
        paramsValues[3] = null;
        return paramsValues;
    }

    @Override
    public boolean checkParams(String[] params) {
        // Only params[1] and params[2] are checked here: each must be one character or empty and
        // lie in the range 0 to 1. Index 3 and later get no extra rule.
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && (params[2].length() == 1 || params[2].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[1], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[2], 0, 1);
    }

///////////////////////////////////////////////////////////////////////////////////////////
//                                        GMC Start
///////////////////////////////////////////////////////////////////////////////////////////

    public static String getModeStr() {
        return TrackAirProMMKV
                .instance()
                .get(KEY_MODE, "0");
    }

    public static String getLocationRequestNumberLimitStr() {
        return TrackAirProMMKV
                .instance()
                .get(KEY_LOCATION_REQUEST_NUMBER_LIMIT, "0");
    }

///////////////////////////////////////////////////////////////////////////////////////////
//                                        GMC End
///////////////////////////////////////////////////////////////////////////////////////////

}
