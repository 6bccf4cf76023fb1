/*
 * Stores the settings for one digital input (mode, report mode and debounce time) in
 * TrackAirProMMKV under keys suffixed with the input id. A separate value can therefore exist per
 * id. getMultipleEncodeParam supplies the ids to encode, and only DEF_INPUT_ID is offered.
 * encodeParams reads the id from curEncodeParamValue and emits that input's values with the id in
 * slot 0. checkParams limits the id to 1 and the other fields to their ranges, and getDebounceTime
 * converts the stored debounce value to milliseconds.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AT_DIS extends BaseAT {

    public static final int DEF_INPUT_ID = 1;

    private static final String KEY_INPUT_ID = "KEY_TRACK_AIR_PRO_DIS_INPUT_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_DIS_MODE";
    private static final String KEY_REPORT_MODE = "KEY_TRACK_AIR_PRO_DIS_REPORT_MODE";
    private static final String KEY_DEBOUNCE_TIME = "KEY_TRACK_AIR_PRO_DIS_DEBOUNCE_TIME";

    @Override
    public String[] getParamsKeys() {
        return new String[]{null, KEY_MODE, KEY_REPORT_MODE, KEY_DEBOUNCE_TIME, null, null};
    }

    @Override
    public String[] encodeParams() {
        // The current value is cast to int and used both as slot 0 and as the suffix for every
        // getter, so the id and its values always stay paired.
        int inputId = (int) curEncodeParamValue;
        return new String[]{String.valueOf(inputId),
                getModeStr(inputId), getReportModeStr(inputId), getDebounceTimeStr(inputId),
                null, null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        /*
         * 1 --> input id
         * 2 --> mode
         * 3 --> report mode
         * 4 --> debounce time
         */
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && (params[2].length() == 1 || params[2].isEmpty())
                && (params[3].length() == 1 || params[3].isEmpty())
                && params[4].length() <= 4
                && MatcherUtil.matcherArr(Arrays.asList(1), params[1])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[2])
                && MatcherUtil.matchesRangeDEC(params[3], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[4], 1, 3000);
    }

    /**
     * inputId 对多数据的影响
     */
    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 is where checkParams finds the input id, so entries for different ids are told
        // apart by that field.
        return 1;
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        return Collections.singletonList(DEF_INPUT_ID);
    }



    public static String getModeStr(int inputId) {
        // The id is appended to the key, so input 1 is stored under KEY_TRACK_AIR_PRO_DIS_MODE
        // followed by "1". The default is Mode.DISABLE.
        return TrackAirProMMKV.instance().get(KEY_MODE + inputId, AT_DIS.Mode.DISABLE);
    }

    public static String getReportModeStr(int inputId) {
        return TrackAirProMMKV.instance().get(KEY_REPORT_MODE + inputId, AT_DIS.ReportMode.DISABLE);
    }

    public static String getDebounceTimeStr(int inputId) {
        return TrackAirProMMKV.instance().get(KEY_DEBOUNCE_TIME + inputId, "10");
    }

    /**
     * 防抖时间，(ms)
     */
    public static int getDebounceTime(int inputId) {
        // The stored value counts steps of 10 ms: the default "10" gives 100 ms, and the accepted
        // range 1 to 3000 gives 10 to 30000 ms.
        return NumberUtils.parseInt(getDebounceTimeStr(inputId)) * 10;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String DISABLE = "0";
        String SIMPLE = "1";
        String SOS = "2";
        String BTN = "3";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportMode {
        String DISABLE = "0";
        String ENABLE = "1";
    }

}
