/*
 * Keeps a timed record configuration per profile. Mode, Action, Data_IDs and Interval are stored
 * in TrackAirProMMKV under keys suffixed with the profile ID. encodeParams builds an eleven-slot
 * array for the profile held in curEncodeParamValue. checkParams validates received fields and the
 * profile ID through AT_PROFILE, and decodeParams copies received values back per profile.
 * isNeedPost sends only the current profile's changed settings.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_PROFILE;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileIds;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

// 定时配置
public class RecordCfg_50 extends BaseRecordCfg{

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_RECORD_ID";
    private static final String KEY_PROFILE_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_PROFILE_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_DATA_IDS";
    private static final String KEY_TIME_INTERVAL = "KEY_TRACK_AIR_PRO_RECORD_CFG_50_TIME_INTERVAL";

    /**
     * Record_ID has no key, because getRecordIDStr takes it from the base helper, and the Reserved
     * slots stay null.
     */
    @Override
    public String[] getParamsKeys() {
        // <Record_ID>,<Profile_ID>,<Mode>,<Action>,<Data_IDs>,<Reserved>,<Reserved>,<Interval>,<Reserved>,<Reserved>,<Reserved>
        return new String[]{null,KEY_PROFILE_ID,KEY_MODE,KEY_ACTION,KEY_DATA_IDS,null,null,KEY_TIME_INTERVAL,null,null,null};
    }


    /**
     * params[2] is the received Profile_ID. For example, with current profile 02 and params[2] set
     * to 03, nothing is posted even when values changed.
     */
    @Override
    public boolean isNeedPost() {
        return ProfileManager.INSTANCE.getCurrProfile().id.equals(params[2]) && isParamChanged();
    }


    /**
     * 2 is the Profile_ID index in received params, the same index that decodeParams passes to
     * reSaveParamsByProfileIds.
     */
    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        return 2;
    }


    @Override
    public String[] encodeParams() {
        // A non-String value here throws ClassCastException. For profile 02, the mode is read from
        // KEY_TRACK_AIR_PRO_RECORD_CFG_50_MODE02.
        String profileId = (String) curEncodeParamValue;
        return new String[]{getRecordIDStr(), profileId, getModeStr(profileId),getActionStr(profileId),getDataIDsStr(profileId),null,null,getTimeIntervalStr(profileId),null,null,null};
    }

    @Override
    public boolean checkParams(String[] params) {
        // params[3] (Mode) must be 0 or 1, and params[8] (Interval) must be at most five
        // characters and between 10 and 86400 seconds. The default 600 passes.
        if (!(super.checkParams(params) &&
                ((params[1].length() == 2) || (params[1].isEmpty())) &&
                params[3].length() <= 2 &&
                ((params[4].length() == 1) ||  (params[4].isEmpty())) &&
                params[8].length() <= 5 &&
                MatcherUtil.matchesRangeDEC(params[3],0,1)&&
                MatcherUtil.matchesRangeDEC(params[4],0,2) &&
                MatcherUtil.matchesRangeDEC(params[8],10,86400,0))) {
            return false;
        }
        // a missing result counts as valid
        Pair<Boolean, String[]> pair = AT_PROFILE.checkProfileIds(params[2]);
        // A false first rejects the params even when every field check above passed.
        return pair.first == null || pair.first;
    }


    @Override
    public void decodeParams(String[] params) {
        String profileId = params[2];
        String mode = params[3];
        String action = params[4];
        String dataIds = params[5];
        String timeInterval = params[8];
        // The values are captured first and written into slots 3, 4, 5 and 8 of each array the
        // callback gets, leaving the Record_ID and Profile_ID slots as they were.
        AT_PROFILE.reSaveParamsByProfileIds(profileId, 2, this, param -> {
            param.second[3] = mode;
            param.second[4] = action;
            param.second[5] = dataIds;
            param.second[8] = timeInterval;
        });
    }


    @Override
    public List<Object> getMultipleEncodeParam() {
        // Returns a new ArrayList, so changes to the returned list leave ProfileIds.ALL_PROFILE
        // untouched.
        return new ArrayList<>(ProfileIds.ALL_PROFILE);
    }


    @Override
    public Integer getMergeEqualParamsIdIndex() {
        // 1 is the position of Profile_ID in the key and encode arrays, one less than its index in
        // received params.
        return 1;
    }

    public static String getRecordIDStr(){
        return getRecordIdStr(RecordCfg_50.class);
    }

    public static String getProfileIDStr(){
        return TrackAirProMMKV.instance().get(KEY_PROFILE_ID,"");
    }

    public static String getModeStr(String profileId){
        return TrackAirProMMKV.instance().get(KEY_MODE+profileId,"1");
    }

    public static String getActionStr(String profileId){
        return TrackAirProMMKV.instance().get(KEY_ACTION+profileId,"");
    }

    public static String getDataIDsStr(String profileId){
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS+profileId,"82");
    }

    public static String getTimeIntervalStr(String profileId){
        // The default 600 seconds lies inside the 10 to 86400 range that checkParams enforces.
        return TrackAirProMMKV.instance().get(KEY_TIME_INTERVAL+profileId,"600");
    }

    @Override
    public String[] getDataIDs(String profileId) {
        return getDataIDsStr(profileId).split("\\|");
    }

    /**
     * @return 以 s 为单位的时间间隔
     */
    public static int getTimeInterval(String profileId){
        return NumberUtils.parseInt(getTimeIntervalStr(profileId));
    }

    @Override
    public String[] getDataIDs() {
        // Reads the current profile at each call, so the result follows profile switches.
        return getDataIDs(ProfileManager.INSTANCE.getCurrProfile().id);
    }


}
