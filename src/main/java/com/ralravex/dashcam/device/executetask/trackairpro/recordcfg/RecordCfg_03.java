/*
 * Record 03 configuration whose record ID, mode, action and "|"-separated data ID list are read
 * from TrackAirProMMKV with defaults. The layout matches the other record configs: positions 0 to
 * 4, with position 1 unused. checkParams runs the base data ID merge and then validates fields
 * that sit one index later than in encodeParams.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class RecordCfg_03 extends BaseRecordCfg{
    private static final String KEY_RECORD_ID="KEY_TRACK_AIR_PRO_RECORD_CFG_03_RECORD_ID";
    private static final String KEY_MODE="KEY_TRACK_AIR_PRO_RECORD_CFG_03_MODE";
    private static final String KEY_ACTION="KEY_TRACK_AIR_PRO_RECORD_CFG_03_ACTION";
    private static final String KEY_DATA_IDS="KEY_TRACK_AIR_PRO_RECORD_CFG_03_DATA_IDS";
    @Override
    public String[] getParamsKeys() {
        // Position 1 has no storage key; the other four positions name where each value is
        // persisted.
        String[] arr = new String[5];
        arr[0]= KEY_RECORD_ID;
        arr[1]=null;
        arr[2]= KEY_MODE;
        arr[3]= KEY_ACTION;
        arr[4]= KEY_DATA_IDS;
        return arr;
    }

    @Override
    public String[] encodeParams() {
        String[] arr = new String[5];
        arr[0]=getRecordIDStr();
        arr[1]=null;
        arr[2]=getModeStr();
        arr[3]=getActionStr();
        arr[4]=getDataIDsStr();
        return arr;
    }

    /**
     * Checked params are offset by one from encodeParams: [1] is the record ID (two characters or
     * empty), [3] is the mode (matched against 0, 1, 11, 12) and [4] is the action (bounded 0 to
     * 2). Each must be non-null.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                &&(params[1].length()==2||params[1].isEmpty())
                &&params[3].length()<=2
                &&(params[4].length()==1||params[4].isEmpty())
                &&MatcherUtil.matcherArr(Arrays.asList(new Integer[]{0,1,11,12}), params[3])
                &&MatcherUtil.matchesRangeDEC(params[4],0,2)
                ;
    }
    public static String getRecordIDStr(){
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"03");
    }
    public static String getModeStr(){
        return TrackAirProMMKV.instance().get(KEY_MODE,"1");
    }
    public static String getActionStr(){
        return TrackAirProMMKV.instance().get(KEY_ACTION,"");
    }
    public static String getDataIDsStr(){
        // The default list splits into three IDs: 2, 81 and 85.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS,"2|81|85");
    }
    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }
}
