/*
 * Sets the mode of one or several profiles. Each profile ID from ProfileIds.ALL_PROFILE is encoded
 * as its own instance with its stored mode, and checkParams accepts a "|"-separated ID list with a
 * mode of 0 to 2. decodeParams stores the params once per listed profile through
 * reSaveParamsByProfileIds, then enables or disables each profile in ProfileManager. Fixed
 * profiles are kept at NORMAL when saved.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileIds;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AT_PROFILE extends BaseAT {
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_PROFILE_MODE";


    @NonNull
    @Override
    public String[] getParamsKeys() {
        return new String[]{null, KEY_MODE, null, null, null};
    }

    @NonNull
    @Override
    public String[] encodeParams() {
        String[] params = new String[getParamsKeys().length];
        // curEncodeParamValue is one profile ID from getMultipleEncodeParam, and the mode is read
        // for that ID.
        params[0] = (String) curEncodeParamValue;
        params[1] = getModeStr(params[0]);
        params[2] = null;
        params[3] = null;
        params[4] = null;
        return params;
    }

    @Override
    public boolean checkParams(@NonNull String[] params) {
        // In the checked array, index 1 is the "|"-separated profile list and index 2 the mode,
        // one digit from 0 to 2 that matches ProfileMode.
        String mode = params[2];
        boolean check = super.checkParams(params) && mode.length() <= 1 && MatcherUtil.matchesRangeDEC(mode, 0, 2);

        if (!check) {
            return false;
        }

        String profileIds = params[1];

        // Any unknown ID in the list rejects the whole command.
        Pair<Boolean, String[]> pair = checkProfileIds(profileIds);
        if (pair.first != null) {
            if (!pair.first) {
                return false;
            }
        }

        String[] ppsArray = pair.second;


        // Any mode other than NORMAL is refused when the list names DEF_0 or EMERGENCY_63;
        // ppsArray is null only for an empty list.
        if (!ProfileMode.NORMAL.equals(params[2])) {
            if (ppsArray != null) {
                for (String ppsId : ppsArray) {
                    if (ProfileIds.DEF_0.equals(ppsId)) {
                        return false;
                    } else if (ProfileIds.EMERGENCY_63.equals(ppsId)) {
                        return false;
                    }
                }
            } else {
                if (ProfileIds.DEF_0.equals(profileIds)) {
                    return false;
                } else if (ProfileIds.EMERGENCY_63.equals(profileIds)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static Pair<Boolean, String[]> checkProfileIds(String profileIds) {
        // Returns (true, null) for an empty list, (false, null) at the first unknown ID and
        // otherwise (true, IDs); e.g. "a|b" with both known gives (true, [a, b]).
        if (profileIds.isEmpty()) {
            return new Pair<>(true, null);
        }
        String[] ppsArray = profileIds.split("\\|");
        for (String pro : ppsArray) {
            if (!ProfileIds.ALL_PROFILE.contains(pro)) {
                return new Pair<>(false, null);
            }
        }

        return new Pair<>(true, ppsArray);
    }

    public static String[] reSaveParamsByProfileIds(String profileIds, int index, BaseAtMessage message,
                                                    Consumer<Pair<String, String[]>> handleProfileIDByMode) {
        String[] ppsArray;
        // An empty list means every profile in ALL_PROFILE.
        if (profileIds.isEmpty()) {
            ppsArray = ProfileIds.ALL_PROFILE.toArray(new String[0]);
        } else {
            ppsArray = profileIds.split("\\|");
        }

        // A single ID returns at once: nothing is saved here and message.params is left unchanged.
        if (ppsArray.length == 1) {
            return ppsArray;
        }
        //拷贝数组，设置当前Profile时使用
        String[] tempParamsKeys = message.getParamsKeys();
        String curPPID = null;
        long paramFlag = 0;
        // One copy serves every profile: each pass overwrites the value at index plus whatever the
        // callback sets, so the callback must set each field it changes on every call.
        String[] params = new String[message.params.length];
        System.arraycopy(message.params, 0, params, 0, params.length);
        for (String pro : ppsArray) {
            params[index] = pro;
            handleProfileIDByMode.accept(new Pair<>(pro, params));

            // Each profile's copy is saved with the message's own keys. The message's flag is read
            // right after saving the profile that is current in ProfileManager.
            TrackAirProMessageDispatcher.INSTANCE.saveParams(message, tempParamsKeys,params);
            if (Objects.equals(ProfileManager.INSTANCE.getCurrProfile().id, pro)) {
                paramFlag = message.getParamFlag();
                curPPID = pro;
            }
        }

        // Afterwards the message describes the current profile, e.g. for "2|5|7" with profile 5
        // current, params[index] becomes "5" and the flag comes from that pass. If the current
        // profile is not listed, the message keeps its values.
        if (curPPID != null) {
            message.params[index] = curPPID;
            message.setParamFlag(paramFlag);
        }

        return ppsArray;
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        return 1;
    }

    @NonNull
    @Override
    public List<Object> getMultipleEncodeParam() {
        return new ArrayList<>(ProfileIds.ALL_PROFILE);
    }

    @Override
    public boolean isEncodeParamValidForGTC(Object encodeParam) {
        // Fixed profiles report invalid here.
        return !ProfileIds.isFixedProfile(encodeParam.toString());
    }

    @Override
    public void decodeParams() {
        String profileId = params[1].trim();
        String mode = params[2];
        // An empty mode stops here, so nothing is saved and no profile changes.
        if (TextUtils.isEmpty(mode)) {
            return;
        }

        String[] ppsArray = reSaveParamsByProfileIds(profileId, 1, this, pair -> {
            // Fixed profiles are always saved as NORMAL, and other profiles with the requested
            // mode.
            if (ProfileIds.isFixedProfile(pair.first)) {
                pair.second[2] = ProfileMode.NORMAL;
            } else {
                pair.second[2] = mode;
            }
        });

        // DISABLE turns off each listed profile, while NORMAL and HIGH_PRIORITY_ONLY pass the mode
        // to enableProfile.
        if (ProfileMode.DISABLE.equals(mode)) {
            for (String s : ppsArray) {
                ProfileManager.INSTANCE.disableProfile(s);
            }
        } else {
            for (String s : ppsArray) {
                ProfileManager.INSTANCE.enableProfile(s, mode);
            }
        }
    }

    public static String getModeStr(String id) {
        // The key is KEY_MODE plus the ID; unset entries read NORMAL for fixed profiles and
        // DISABLE for the rest.
        return TrackAirProMMKV.instance().get(KEY_MODE + id, ProfileIds.isFixedProfile(id) ?
                ProfileMode.NORMAL : ProfileMode.DISABLE);
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ProfileMode.DISABLE, ProfileMode.NORMAL, ProfileMode.HIGH_PRIORITY_ONLY})
    public @interface ProfileMode {
        String DISABLE = "0";
        String NORMAL = "1";
        String HIGH_PRIORITY_ONLY = "2";
    }
}
