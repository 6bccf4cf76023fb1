/*
 * Stores a single on/off mode: encodeParams fills only index 1 from storage, defaulting to "1",
 * and checkParams accepts index 2 as "0", "1" or empty.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import androidx.annotation.NonNull;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class AT_PSG extends BaseAT {
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_PSG_MODE";


    @NonNull
    @Override
    public String[] getParamsKeys() {
        return new String[]{null, KEY_MODE, null, null, null, null};
    }

    @NonNull
    @Override
    public String[] encodeParams() {
        // All other slots stay null, and getParamsKeys gives no key for them.
        String[] params = new String[getParamsKeys().length];
        params[1] = getModeStr();
        return params;
    }

    @Override
    public boolean checkParams(@NonNull String[] params) {
        // The mode sits at index 2 of the checked array but at index 1 of the encoded one; it must
        // be one character from {0, 1} or empty.
        return super.checkParams(params) &&
                (params[2].length() == 1 || params[2].isEmpty()) &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2]);
    }

    @NonNull
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }
}
