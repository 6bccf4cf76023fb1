/*
 * Holds record configuration 16: a record ID, mode, action and data-ID list read from
 * TrackAirProMMKV through static getters. getParamsKeys and encodeParams emit them in matching
 * slot order, with one unused slot left null. checkParams screens an incoming array, and
 * getDataIDs turns the stored list into separate IDs.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_16 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_16_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_16_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_16_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_16_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        // Slot 1 has no stored key and stays null here and in encodeParams, so positions in both
        // arrays keep meaning the same field.
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                getModeStr(),
                getActionStr(),
                getDataIDsStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first. params[3] must be at most two characters and pass matcherArr
        // with {0, 1}. params[4] must be one character or empty, and it is checked by
        // matchesRangeDEC with bounds 0 and 2. Any failure stops the chain and returns false.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty()) &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"16");
    }

    public static String getModeStr() {
        // The default "1" passes the {0, 1} mode check in checkParams.
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        // The default has no pipe, so getDataIDs returns the one-element array {"82"}.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "82");
    }

    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

}
