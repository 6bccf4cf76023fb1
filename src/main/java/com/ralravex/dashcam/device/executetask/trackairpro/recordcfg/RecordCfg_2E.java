/*
 * Keeps record 2E's Record_ID, Mode, Action and Data_IDs in TrackAirProMMKV under keys that embed
 * 2E. It returns them in the same five-slot layout that it checks received values against.
 * Profile_ID is never stored: its key and its encoded value are both null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_2E extends BaseRecordCfg{


    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_2E_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_2E_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_2E_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_2E_DATA_IDS";

    // <Record_ID>,<Profile_ID>,<Mode>,<Action>,<Data_IDs>

    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_RECORD_ID,null,KEY_MODE,KEY_ACTION,KEY_DATA_IDS};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{getRecordIDStr(),null,getModeStr(),getActionStr(),getDataIDsStr()};
    }

    /**
     * Tracing the sample one index on: 2E passes the two-character params[1] test and 02 is not
     * checked. Mode 1 is in the allowed 0 or 1. The empty Action passes its one-character-or-empty
     * length test. Data_IDs 104 in params[5] is not checked.
     */
    @Override
    public boolean checkParams(String[] params) {
        // eg:  2E,02,1,,104
        return super.checkParams(params) &&
                ((params[1].length() == 2) || (params[1].isEmpty())) &&
                params[3].length() <= 2 &&
                ((params[4].length() == 1) ||  (params[4].isEmpty())) &&
                MatcherUtil.matcherArr(Arrays.asList(0,1),params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4],0,2);
    }


    public static String getRecordIDStr(){
        // The default matches the class's record ID and is two characters long, as checkParams
        // requires.
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"2E");
    }

    public static String getModeStr(){
        return TrackAirProMMKV.instance().get(KEY_MODE,"1");
    }

    public static String getActionStr(){
        return TrackAirProMMKV.instance().get(KEY_ACTION,"");
    }


    public static String getDataIDsStr(){
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS,"104");
    }

    @Override
    public String[] getDataIDs() {
        // The default 104 gives a one-element array, while a stored value such as 19|27|82 gives
        // three.
        return getDataIDsStr().split("\\|");
    }
}
