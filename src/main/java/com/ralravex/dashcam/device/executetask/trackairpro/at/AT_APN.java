/*
 * Holds the APN settings (APN name, user name, password and an authentication value), each stored
 * in TrackAirProMMKV with an empty or "0" default. getParamsKeys and encodeParams return matching
 * six-slot arrays, with the stored values in slots 1 to 4 and null at both ends. checkParams
 * limits lengths and characters of an incoming array, getParamsIndexCanBeEmpty lets slots 2 to 5
 * be blank, and decodeParams hands the change over to ApnManager.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;

import java.util.Arrays;
import java.util.List;

public class AT_APN extends BaseAT {

    private static final String TAG = "AT_APN";

    private static final String KEY_APN = "KEY_TRACK_AIR_PRO_APN_APN";
    private static final String KEY_USER_NAME = "KEY_TRACK_AIR_PRO_APN_USER_NAME";
    private static final String KEY_PASSWORD = "KEY_TRACK_AIR_PRO_APN_PASSWORD";
    private static final String KEY_AUTHENTICATION = "KEY_TRACK_AIR_PRO_APN_AUTHENTICATION";


    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_APN,
                KEY_USER_NAME,
                KEY_PASSWORD,
                KEY_AUTHENTICATION,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        String[] APNStatement = new String[]{
                null,
                getAPNStr(),
                getUserNameStr(),
                getPasswordStr(),
                getAuthenticationStr(),
                null
        };
        // Each encode also records the APN currently selected on the system, to both LoggerUtil
        // and MTLogUtil, so the stored and active values can be compared in the logs.
        String message = "current APN=" + SystemInfoUtils.querySelectedApn();
        LoggerUtil.i("06", TAG, message);
        MTLogUtil.log(message);

        return APNStatement;
    }

    /**
     * params[2] is capped at 39 characters from the class [0-9a-zA-Z-.], and an empty value passes
     * the pattern. params[3] and params[4] are capped at 32 characters and may not contain "$".
     * params[5] is empty or one digit in 0 to 3.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                && params[2].length() <= 39
                && params[3].length() <= 32
                && params[4].length() <= 32
                && (params[5].length() == 1 || params[5].isEmpty())
                && params[2].matches("[0-9a-zA-Z-.]*")
                && !params[3].contains("$")
                && !params[4].contains("$")
                && MatcherUtil.matchesRangeDEC(params[5], 0, 3);


    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        return Arrays.asList(2, 3, 4, 5);
    }

    /**
     * No parameter is passed on here; ApnManager.INSTANCE.start() is called unconditionally and
     * the request is logged.
     */
    @Override
    public void decodeParams() {
        ApnManager.INSTANCE.start();
        LoggerUtil.i("0610", TAG, "set APN by track air pro");
    }

    public static String getAPNStr() {
        return TrackAirProMMKV.instance().get(KEY_APN, "");
    }

    public static String getUserNameStr() {
        return TrackAirProMMKV.instance().get(KEY_USER_NAME, "");
    }

    public static String getPasswordStr() {
        return TrackAirProMMKV.instance().get(KEY_PASSWORD, "");
    }

    public static String getAuthenticationStr() {
        return TrackAirProMMKV.instance().get(KEY_AUTHENTICATION, "0");
    }

}
