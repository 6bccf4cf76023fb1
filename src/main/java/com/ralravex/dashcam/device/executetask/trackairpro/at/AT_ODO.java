/*
 * Stores an odometer mode and an initial mileage as parameter strings. In decodeParams it starts
 * MileageManager from the stored configuration when the mode is "1" and a mileage parameter was
 * supplied. The key and encoded arrays use positions 0 and 1, while checkParams and decodeParams
 * look at params[1] and params[2].
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;

/**
 * ODO Mileage
 */
public class AT_ODO extends BaseAT{
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_ODO_MODE";
    private static final String KEY_INITIAL_MILEAGE = "KEY_TRACK_AIR_PRO_ODO_INITIAL_MILEAGE";

    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_MODE, KEY_INITIAL_MILEAGE, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{getModeStr(), getInitialMileageStr(), null};
    }

    @Override
    public boolean checkParams(String[] params) {
        // The mileage upper bound 4294967295 is 2^32 - 1, which has ten digits and so matches the
        // length limit of 10.
        return super.checkParams(params) && (params[1].length() == 1 || params[1].isEmpty())
                && params[2].length() <= 10
                && MatcherUtil.matchesRangeDEC(params[1], 0, 1)
                && MatcherUtil.matchesRangeLongDEC(params[2], 0L, 4294967295L);
    }

    @Override
    public void decodeParams() {
        // An empty params[2] skips reinitialisation even in mode 1; the mode itself is read from
        // storage, not from params.
        if (!TextUtils.isEmpty(super.params[2]) && "1".equals(getModeStr())){
            MileageManager.initByCFG();
        }
    }

    public static String getModeStr(){
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getInitialMileageStr(){
        return TrackAirProMMKV.instance().get(KEY_INITIAL_MILEAGE, "0");
    }

    public static long getInitialMileage(){
        return NumberUtils.parseLong(getInitialMileageStr());
    }
}
