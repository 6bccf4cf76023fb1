/*
 * Holds record configuration 12: getParamsKeys and encodeParams build same-length arrays whose
 * slots match by index, each key paired with the value its static getter reads from
 * TrackAirProMMKV. checkParams screens an incoming parameter array, and getDataIDs splits the
 * stored data-ID list into separate IDs.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class RecordCfg_12 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_12_RECORD_ID";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_12_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_12_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        // Slots 1 and 2 are null because no stored key exists for them; encodeParams leaves the
        // same slots null so the two arrays stay aligned.
        return new String[]{
                KEY_RECORD_ID,
                null,
                null,
                KEY_ACTION,
                KEY_DATA_IDS
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                null,
                getActionStr(),
                getDataIDsStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // && short-circuits, so the base check runs first and the rest run only if it passes. Each
        // tested index is one above the key slot it resembles: params[1] must be two characters,
        // like the record ID default "12", or empty. params[4] must be one character or empty, and
        // it also goes through matchesRangeDEC with bounds 0 and 2.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"12");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "82|85");
    }

    @Override
    public String[] getDataIDs() {
        // split takes a regex, so the pipe is escaped; the default "82|85" gives {"82", "85"}, and
        // an empty stored string gives a single "" element.
        return getDataIDsStr().split("\\|");
    }

}
