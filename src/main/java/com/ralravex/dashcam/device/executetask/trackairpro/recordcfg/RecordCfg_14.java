/*
 * Holds record configuration 14, which adds a mode and a time interval to the record ID, action
 * and data IDs. Both key and value arrays come from the static getters over TrackAirProMMKV and
 * line up slot by slot. checkParams tests the incoming array, and getDataIDs breaks the
 * pipe-separated ID string apart.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_14 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_14_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_14_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_14_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_14_DATA_IDS";
    private static final String KEY_TIME_INTERVAL = "KEY_TRACK_AIR_PRO_RECORD_CFG_14_TIME_INTERVAL";

    @Override
    public String[] getParamsKeys() {
        // Six slots, with only slot 1 null; encodeParams fills the same positions, mode at 2 and
        // time interval at 5, so index i of one array belongs to index i of the other.
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS,
                KEY_TIME_INTERVAL
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                getModeStr(),
                getActionStr(),
                getDataIDsStr(),
                getTimeIntervalStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // After the base check, params[3] must be at most two characters and pass matcherArr
        // against the list {0, 1}. params[4] must be one character or empty and lie within bounds
        // 0 to 2 under matchesRangeDEC. params[6] gets only a length limit of five characters,
        // with no range test.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty())
                && params[6].length() <= 5 &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"14");
    }

    public static String getModeStr() {
        // The default "1" is one of the two values the mode check on params[3] accepts.
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "19|12|82");
    }

    public static String getTimeIntervalStr() {
        // The default "0" fits the five-character limit checkParams places on params[6].
        return TrackAirProMMKV.instance().get(KEY_TIME_INTERVAL, "0");
    }

    @Override
    public String[] getDataIDs() {
        // The default "19|12|82" splits into three IDs; the pipe is escaped because split treats
        // its argument as a regex.
        return getDataIDsStr().split("\\|");
    }

}
