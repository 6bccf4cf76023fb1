/*
 * Stores a radio access technology (RAT) choice and a manual network registration flag, exposes
 * them as parameter arrays, and applies the RAT choice to the phone. getParamsKeys and
 * encodeParams fill only positions 1 and 5 and leave the rest null, while checkParams validates
 * params[2] and params[6], one position higher. decodeParams does not read the incoming array: it
 * rereads the stored RAT string and passes a preferred network type to Telephony.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.os.Build;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.systemapi.Telephony;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * RAT Selection（仅支持4G与3G 2选1）
 */
public class AT_NET extends BaseAT{
    private static final String KEY_RAT_SELECTION = "KEY_TRACK_AIR_PRO_NET_RAT_SELECTION";
    private static final String KEY_MANUAL_NETWORK_REGISTER = "KEY_TRACK_AIR_PRO_NET_MANUAL_NETWORK_REGISTER";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null, KEY_RAT_SELECTION, null, null,
                null, KEY_MANUAL_NETWORK_REGISTER, null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null, getRATSelectionStr(), null, null,
                null, getManualNetworkRegisterStr(), null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // params[2] must be one of the RAT codes 0, 3 or 4 listed in RatSelection; params[6] must
        // be at most one character and pass the 0 to 1 decimal range check.
        return super.checkParams(params) && (params[2].length() >= 1 || params[2].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[6], 0, 1)
                && MatcherUtil.matcherArr(Arrays.asList(0, 3, 4), params[2]);
    }

    @Override
    public void decodeParams() {
        // Below Android 10 (Q) no network type is set, so the stored choice has no effect here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            switch (getRATSelectionStr()){
                case "3":
                    Telephony.setPreferredNetworkType(Utils.getApp(), 2);
                    break;
                case "4":
                    Telephony.setPreferredNetworkType(Utils.getApp(), 11);
                    break;
                // Any other stored value, including AUTO "0", falls through to type 12.
                default:
                    Telephony.setPreferredNetworkType(Utils.getApp(), 12);
            }
        }
    }

    public static String getRATSelectionStr(){
        return TrackAirProMMKV.instance().get(KEY_RAT_SELECTION, RatSelection.AUTO);
    }

    public static String getManualNetworkRegisterStr() {
        return TrackAirProMMKV.instance().get(KEY_MANUAL_NETWORK_REGISTER, "0");
    }

    /**
     * Returns true for AUTO or LET_ONLY, false for UMTS_ONLY and null for any other stored string,
     * so callers must handle null.
     */
    public static Boolean getRat(){
        switch (getRATSelectionStr()){
            case "0":
            case "4":
                return true;
            case "3":
                return false;
            default:
                return null;
        }
    }

    public static boolean isManualNetworkRegister(){
        return "1".equals(getManualNetworkRegisterStr());
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RatSelection {
        String AUTO = "0", LET_ONLY = "4", UMTS_ONLY = "3";
    }
}
