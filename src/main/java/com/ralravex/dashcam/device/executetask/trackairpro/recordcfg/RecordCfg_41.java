/*
 * Stores record 41's Record_ID, Action and Data_IDs in TrackAirProMMKV and encodes them into the
 * five-slot parameter layout. It has no Mode at all, so both the Profile_ID and Mode slots stay
 * null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class RecordCfg_41 extends BaseRecordCfg{
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_41_RECORD_ID";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_41_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_41_DATA_IDS";


    /**
     * Only Record_ID, Action and Data_IDs have keys, so only these three are saved for record 41.
     */
    @Override
    public String[] getParamsKeys() {
        // <Record_ID>,<Profile_ID>,<Mode>,<Action>,<Data_IDs>
        return new String[]{KEY_RECORD_ID,null,null,KEY_ACTION,KEY_DATA_IDS};
    }

    @Override
    public String[] encodeParams() {
        // <Record_ID>,<Profile_ID>,<Mode>,<Action>,<Data_IDs>
        return new String[]{getRecordIDStr(),null,null,getActionStr(),getDataIDsStr()};
    }

    @Override
    public boolean checkParams(String[] params) {
        // There is no Mode rule here: params[3] is not checked at all. Only params[4], the Action,
        // is limited to one digit from 0 to 2 or empty.
        return super.checkParams(params) &&
                ((params[1].length() == 2) || (params[1].isEmpty())) &&
                ((params[4].length() == 1) ||  (params[4].isEmpty()))
                && MatcherUtil.matchesRangeDEC(params[4],0,2);
    }


    public static String getRecordIDStr(){
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"41");
    }
    public static String getActionStr(){
        return TrackAirProMMKV.instance().get(KEY_ACTION,"");
    }
    public static String getDataIDsStr(){
        // The default 111 splits into a single data ID.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS,"111");
    }

    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

}
