/*
 * Keeps two acknowledgement settings, an ACK mode and an SACK mode, each stored in TrackAirProMMKV
 * under its own key with defaults "1" and "0". getParamsKeys and encodeParams return five-slot
 * arrays that line up slot for slot, with the stored values in slots 2 and 3 and null elsewhere.
 * checkParams vets an incoming parameter array.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class AT_ACK extends BaseAT {

    /**
     * String codes for the ACK mode, kept only at source level by the SOURCE retention.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACKMode {
        String RESP_TO_SENDER_ONLY = "0";
        String RESP_TO_SENDER_AND_SERVER = "1";
        String RESP_TO_SERVER_ONLY = "-1";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SACKMode {
        String DISABLE = "0";
        String CHECK = "1";
        String NOT_CHECK = "2";
    }

    private static final String KEY_ACK_MODE = "KEY_TRACK_AIR_PRO_ACK_ACK_MODE";
    private static final String KEY_SACK_MODE = "KEY_TRACK_AIR_PRO_ACK_SACK_MODE";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                null,
                KEY_ACK_MODE,
                KEY_SACK_MODE,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                null,
                getACKModeStr(),
                getSACKModeStr(),
                null
        };
    }

    /**
     * Beyond the base checks, params[3] must be empty or one character accepted by matcherArr
     * against the list [1], and params[4] empty or one character in the decimal range 0 to 2.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(1), params[3])
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getACKModeStr() {
        return TrackAirProMMKV.instance().get(KEY_ACK_MODE, "1");
    }

    public static String getSACKModeStr() {
        return TrackAirProMMKV.instance().get(KEY_SACK_MODE, "0");
    }
}
