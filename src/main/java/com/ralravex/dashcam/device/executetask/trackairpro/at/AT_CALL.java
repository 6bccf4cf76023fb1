/*
 * Keeps three call switches (incoming call, incoming call number limit and event message control)
 * in TrackAirProMMKV under a ten-slot layout in which only slots 2 to 4 are used. encodeParams
 * reports the stored values, defaulting each to "0". checkParams allows each one to be a single
 * character from {0, 1} or empty. isEnableEventMsg turns the event-message switch into a boolean
 * for callers.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class AT_CALL extends BaseAT {

    private static final String KEY_INCOMING_CALL = "KEY_TRACK_AIR_PRO_CALL_INCOMING_CALL";
    private static final String KEY_INCOMING_CALL_NUMBER_LIMIT = "KEY_TRACK_AIR_PRO_CALL_INCOMING_CALL_NUMBER_LIMIT";
    private static final String KEY_EVENT_MESSAGE_CONTROL = "KEY_TRACK_AIR_PRO_CALL_EVENT_MESSAGE_CONTROL";
    @Override
    public String[] getParamsKeys() {
        return new String[]{null, null,
                KEY_INCOMING_CALL, KEY_INCOMING_CALL_NUMBER_LIMIT, KEY_EVENT_MESSAGE_CONTROL,
                null, null, null, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null, null,
                getIncomingCallStr(), getIncomingCallNumberLimitStr(), getEventMessageControlStr(),
                null, null, null, null, null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        /*
         * param index
         * 2 --> incomingCall
         * 3 --> incomingCallNumberLimit
         * 4 --> Event Message Control
         */
        return super.checkParams(params)
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[5].length() == 1 || params[5].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[4])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[5]);
    }





    public static String getIncomingCallStr() {
        return TrackAirProMMKV.instance().get(KEY_INCOMING_CALL, "0");
    }

    public static String getIncomingCallNumberLimitStr() {
        return TrackAirProMMKV.instance().get(KEY_INCOMING_CALL_NUMBER_LIMIT, "0");
    }

    public static String getEventMessageControlStr() {
        return TrackAirProMMKV.instance().get(KEY_EVENT_MESSAGE_CONTROL, "0");
    }




    /**
     * It is true only for a stored "1". The default "0", or any other stored text, gives false.
     */
    public static boolean isEnableEventMsg() {
        return "1".equals(getEventMessageControlStr());
    }

}
