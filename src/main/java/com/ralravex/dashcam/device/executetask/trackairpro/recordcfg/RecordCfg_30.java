/*
 * Holds record 30's Record_ID, Mode, Action and Data_IDs in TrackAirProMMKV and turns them into
 * the five-slot Record_ID, Profile_ID, Mode, Action, Data_IDs array. Unlike records 26, 2E and 2F,
 * it accepts Mode values 1, 11 or 12, and it defaults to three data IDs.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_30 extends BaseRecordCfg{


    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_30_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_30_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_30_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_30_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        // Profile_ID has no key, so it is neither stored nor encoded for this record.
        return new String[]{KEY_RECORD_ID, null,KEY_MODE,KEY_ACTION,KEY_DATA_IDS};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{getRecordIDStr(), null,getModeStr(),getActionStr(),getDataIDsStr()};
    }


    @Override
    public boolean checkParams(String[] params) {
        // With received params one index after the key slots, params[3] is Mode. It must be 1, 11
        // or 12, which is why its length cap is two characters. params[4], the Action, must be one
        // digit from 0 to 2 or empty.
        return super.checkParams(params) &&
                ((params[1].length() == 2) || (params[1].isEmpty())) &&
                params[3].length() <= 2 &&
                ((params[4].length() == 1) ||  (params[4].isEmpty())) &&
                MatcherUtil.matcherArr(Arrays.asList(1,11,12),params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4],0,2);
    }

    public static String getRecordIDStr(){
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"30");
    }

    public static String getModeStr(){
        return TrackAirProMMKV.instance().get(KEY_MODE,"1");
    }

    public static String getActionStr(){
        return TrackAirProMMKV.instance().get(KEY_ACTION,"");
    }

    public static String getDataIDsStr(){
        // The default 19|27|82 becomes three IDs once getDataIDs splits it.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS,"19|27|82");
    }

    @Override
    public String[] getDataIDs() {
        // Splitting on the escaped | turns 19|27|82 into 19, 27 and 82.
        return getDataIDsStr().split("\\|");
    }
}
