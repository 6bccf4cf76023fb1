/*
 * Holds record configuration 1C: a record ID, mode, action, data-ID list and a GNSS lost-time
 * value, each read from TrackAirProMMKV by a static getter. getParamsKeys and encodeParams list
 * them in the same slot order, leaving slot 1 null. checkParams limits each incoming field's
 * length and range, and getDataIDs splits the stored ID list on pipes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_1C extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_1C_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_1C_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_1C_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_1C_DATA_IDS";
    private static final String KEY_GNSS_LOST_TIME = "KEY_TRACK_AIR_PRO_RECORD_CFG_1C_GNSS_LOST_TIME";

    @Override
    public String[] getParamsKeys() {
        // Slot 5 carries the GNSS lost-time key; encodeParams returns its value at the same index,
        // and slot 1 stays null in both arrays.
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS,
                KEY_GNSS_LOST_TIME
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
                getGNSSLostTimeStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // After the base check, params[3] must be at most two characters and pass matcherArr with
        // {0, 1}. params[4] must be one character or empty, with matchesRangeDEC bounds 0 to 2.
        // params[6] may be at most two characters, enough for the upper bound 30, and is checked
        // against bounds 5 to 30.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty())
                && params[6].length() <= 2
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 2) &&
                MatcherUtil.matchesRangeDEC(params[6],5, 30);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"1C");
    }

    public static String getModeStr() {
        // Unlike the other records with a mode, the default here is "0"; it still passes the {0,
        // 1} check.
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "82|89");
    }

    public static String getGNSSLostTimeStr() {
        // The default "10" falls inside the 5 to 30 bounds checked on params[6].
        return TrackAirProMMKV.instance().get(KEY_GNSS_LOST_TIME, "10");
    }

    @Override
    public String[] getDataIDs() {
        // The default "82|89" yields {"82", "89"}.
        return getDataIDsStr().split("\\|");
    }

}
