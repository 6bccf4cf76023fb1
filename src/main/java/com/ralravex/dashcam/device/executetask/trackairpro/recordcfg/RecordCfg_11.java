/*
 * Record 11 configuration that stores only a record ID, action and "|"-separated data ID list in
 * TrackAirProMMKV, with no mode. Positions 1 and 2 are empty both in the storage keys and in the
 * encoded array. Its checkParams therefore validates only the record ID and the action, after the
 * base data ID merge.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class RecordCfg_11 extends BaseRecordCfg{
    private static final String KEY_RECORD_ID="KEY_TRACK_AIR_PRO_RECORD_CFG_11_RECORD_ID";
    private static final String KEY_ACTION="KEY_TRACK_AIR_PRO_RECORD_CFG_11_ACTION";
    private static final String KEY_DATA_IDS="KEY_TRACK_AIR_PRO_RECORD_CFG_11_DATA_IDS";
    @Override
    public String[] getParamsKeys() {
        // Positions 1 and 2 have no storage keys. The array still has five entries, so
        // isSupportReset returns true.
        String[] arr = new String[5];
        arr[0]= KEY_RECORD_ID;
        arr[1]=null;
        arr[2]=null;
        arr[3]= KEY_ACTION;
        arr[4]= KEY_DATA_IDS;
        return arr;
    }

    @Override
    public String[] encodeParams() {
        String[] arr = new String[5];
        arr[0]=getRecordIDStr();
        arr[1]=null;
        arr[2]=null;
        arr[3]=getActionStr();
        arr[4]=getDataIDsStr();
        return arr;
    }

    /**
     * No mode check here. [1] must be a two-character or empty record ID, and [4] must be a
     * one-character or empty action bounded 0 to 2. Both must be non-null.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                &&(params[1].length()==2||params[1].isEmpty())
                &&(params[4].length()==1||params[4].isEmpty())
                &&MatcherUtil.matchesRangeDEC(params[4],0,2)
                ;
    }
    public static String getRecordIDStr(){
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"11");
    }
    public static String getActionStr(){
        return TrackAirProMMKV.instance().get(KEY_ACTION,"");
    }
    public static String getDataIDsStr(){
        // The default list splits into five IDs: 2, 4, 22, 88 and 90.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS,"2|4|22|88|90");
    }
    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }
}
