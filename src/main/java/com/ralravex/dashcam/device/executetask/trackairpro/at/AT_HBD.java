/*
 * Stores heartbeat settings separately for each profile id: a heartbeat mode, an interval, and an
 * SHBD mode flag. Each stored key is a fixed prefix followed by the profile id. encodeParams runs
 * once for each id in getMultipleEncodeParam, and decodeParams writes changes back through
 * AT_PROFILE. A change is posted only when the edited profile is the current one and its values
 * changed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import androidx.core.util.Pair;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileIds;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class AT_HBD extends BaseAT {

    /**
     * Each key is combined with a profile id, for example KEY_HEARTBEAT_MODE + id, so every
     * profile keeps its own values.
     */
    private static final String KEY_PROFILE_ID = "KEY_TRACK_AIR_PRO_HBD_PROFILE_ID";                        // Profile Id
    private static final String KEY_HEARTBEAT_MODE = "KEY_TRACK_AIR_PRO_HBD_HEARTBEAT_MODE";            // heartbeat mode
    private static final String KEY_HEARTBEAT_INTERVAL = "KEY_TRACK_AIR_PRO_HBD_HEARTBEAT_INTERVAL";    // heartbeat interval
    private static final String KEY_SHBD_MODE = "KEY_TRACK_AIR_PRO_HBD_SHBD_MODE";                       // shbd mode

    /**
     * Key i names the value read from params[i + 1]: the profile id is params[1], the mode
     * params[3], the interval params[4] and SHBD params[6]. The null slots have no stored value.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                /*0*/KEY_PROFILE_ID,
                /*1*/null,
                /*2*/KEY_HEARTBEAT_MODE,
                /*3*/KEY_HEARTBEAT_INTERVAL,
                /*4*/null,
                /*5*/KEY_SHBD_MODE,
                /*6*/null
        };
    }

    @Override
    public String[] encodeParams() {
        // curEncodeParamValue holds one of the ids from getMultipleEncodeParam, so this call
        // encodes the values of that profile only.
        String profileId = (String) this.curEncodeParamValue; // params[0]
        return new String[]{
                /*0*/profileId,
                /*1*/null,
                /*2*/getHeartbeatModeStr(profileId),
                /*3*/getHeartbeatIntervalStr(profileId),
                /*4*/null,
                /*5*/getSHBDModeStr(profileId),
                /*6*/null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Accepts a mode of 0-2, an interval of 3-99 with at most two digits, and an SHBD flag of
        // 0 or 1, each one digit or empty.
        if (super.checkParams(params)
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() <= 2)
                && (params[6].length() == 1 || params[6].isEmpty())

                && (MatcherUtil.matchesRangeDEC(params[3], 0, 2))
                && (MatcherUtil.matchesRangeDEC(params[4], 3, 99))
                && (MatcherUtil.matchesRangeDEC(params[6], 0, 1))
        ) {

            Pair<Boolean, String[]> currResult = AT_PROFILE.checkProfileIds(params[1]);
            // A null result from checkProfileIds is accepted as well as true; only an explicit
            // false rejects the profile ids.
            if (currResult.first == null || currResult.first) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 is the profile id slot in params, which isNeedPost also reads.
        return 1;
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        // Returns a new list, so callers can change it without touching ProfileIds.ALL_PROFILE.
        return new ArrayList<>(ProfileIds.ALL_PROFILE);
    }

    @Override
    public Integer getMergeEqualParamsIdIndex() {
        return 0;
    }

    @Override
    public void decodeParams() {
        //所有项同时存在，所以只更新就好

        final String profileId = params[1];
        final String mode = params[3];
        final String interval = params[4];
        final String shbd = params[6];

        // The callback overwrites the mode, interval and SHBD slots of the parameters stored for
        // each matching profile id, leaving the other slots as they were.
        AT_PROFILE.reSaveParamsByProfileIds(profileId, 1, this, currResult -> {
            currResult.second[3] = mode;
            currResult.second[4] = interval;
            currResult.second[6] = shbd;
        });
    }

    @Override
    public boolean isNeedPost() {
        //只有id为当前id，同时在当前id下参数有变化才需要修改
        return ProfileManager.INSTANCE.getCurrProfile().id.equals(params[getPrimaryKeyIndexForMultiple()]) && isParamChanged();
    }

    //----------------------------------参数静态类----------------------------------

    @Retention(RetentionPolicy.SOURCE)
    public @interface HBDMode {
        String DISABLE = "0";           //0: disable heartbeat packet 禁用心跳包
        String ENABLE_PERIODIC = "1";   //1: enable periodic heartbeat packet 启动定期心跳包
        String ENABLE_APERIODIC = "2";  //2: enable aperiodic heartbeat packet 启动非定期心跳包
    }

    //----------------------------------参数方法类----------------------------------

    //这里其实是4个参数<profile id>, <mode>, <interval>, <shbd status> 请注意参数结构下标
    //获取按profile id存储的参数,为了防止没有值,最好配合默认值使用
    public static String getProfileIDStr(String profileId) {
        return TrackAirProMMKV.instance().get(KEY_PROFILE_ID + profileId, "");
    }

    public static String getHeartbeatModeStr(String profileId) {
        return TrackAirProMMKV.instance().get(KEY_HEARTBEAT_MODE + profileId, HBDMode.DISABLE);
    }

    public static String getHeartbeatIntervalStr(String profileId) {
        // The default "10" lies within the 3-99 range that checkParams enforces.
        return TrackAirProMMKV.instance().get(KEY_HEARTBEAT_INTERVAL + profileId, "10");
    }

    public static String getSHBDModeStr(String profileId) {
        return TrackAirProMMKV.instance().get(KEY_SHBD_MODE + profileId, HBDMode.DISABLE);
    }

    //----------------------------------其他参数方法----------------------------------

    public static boolean isSHBDEnable(String profileId) {
        // True only when the stored SHBD value is "1"; the default "0" means disabled.
        return HBDMode.ENABLE_PERIODIC.equals(getSHBDModeStr(profileId));
    }
}
