/*
 * Keeps record configuration 79: an action and a pipe-joined data ID list in TrackAirProMMKV.
 * getParamsKeys and encodeParams match slot by slot. Slots 1 and 2 are null in both arrays, so no
 * setting backs them.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class RecordCfg_79 extends BaseRecordCfg {
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_79_RECORD_ID";// 79

    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_79_ACTION";

    /**
     * [可能是多个值的组合]
     */
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_79_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_RECORD_ID,
                null,
                null,
                KEY_ACTION,
                KEY_DATA_IDS,
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                null,
                getActionStr(),
                getDataIDsStr(),
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Short-circuiting runs the base check first. params[1] must be two characters or empty,
        // and params[4] one digit from 0 to 2 or empty.
        return super.checkParams(params)
                && (params[1].length() == 2 || params[1].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2)
                ;
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "79");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "121");
    }

    @Override
    public String[] getDataIDs() {
        // The escaped pipe is needed because split takes a regex; the default "121" yields one
        // element.
        return getDataIDsStr().split("\\|");
    }
}
