/*
 * Keeps record configuration 6A: a mode, an action and a pipe-joined data ID list, stored in
 * TrackAirProMMKV with defaults in each getter. getParamsKeys and encodeParams match slot by slot,
 * with slot 1 null in both, so adding a setting means changing both arrays at the same position.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_6A extends BaseRecordCfg {
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_6A_RECORD_ID";// 6A

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_6A_MODE";

    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_6A_ACTION";

    /**
     * [可能是多个值的组合]
     */
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_6A_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS,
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
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first, and each length cap runs before its matcher. params[3] has at
        // most two characters and must match 0 or 1. params[4] is one digit from 0 to 2. An empty
        // params[1] or params[4] passes the length tests.
        return super.checkParams(params)
                && (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty())

                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3])
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2)
                ;
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "6A");
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "149");
    }

    @Override
    public String[] getDataIDs() {
        // The escaped pipe is needed because split takes a regex; the default "149" yields one
        // element.
        return getDataIDsStr().split("\\|");
    }
}
