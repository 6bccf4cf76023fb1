/*
 * Holds the ordering of profiles as one string of profile IDs joined by "<". checkParams accepts
 * an empty value, a single known non-fixed ID, or a "<" list of known IDs where DEF_0 may only
 * come first and EMERGENCY_63 only last. decodeParams reorders ProfileManager from the stored
 * order, switches profile and writes the manager's resulting order back.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.Profile;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileIds;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;

import java.util.Arrays;
import java.util.List;

public class AT_PPS extends BaseAT {
    private static final String KEY_PROFILE_IDS = "KEY_TRACK_AIR_PRO_PPS_PROFILE_IDS";


    @NonNull
    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_PROFILE_IDS, null, null};
    }

    @NonNull
    @Override
    public String[] encodeParams() {
        return new String[]{getProfileIDsStr(), null, null};
    }

    @Override
    public boolean checkParams(@NonNull String[] params) {
        if (!super.checkParams(params)) {
            return false;
        }
        String profileIds = params[1];
        // An empty order is accepted without further checks.
        if (profileIds.isEmpty()) {
            return true;
        }

        // Every ID in a "<" list must be known. A list with DEF_0 anywhere but first is rejected,
        // as is one with EMERGENCY_63 anywhere but last.
        if (profileIds.contains("<")) {
            List<String> allProfiles = Arrays.asList(profileIds.split("<"));
            for (String profileId : allProfiles) {
                if (!ProfileIds.ALL_PROFILE.contains(profileId.trim())) {
                    return false;
                }
            }
            int pi = allProfiles.indexOf(ProfileIds.DEF_0);
            if (pi > 0) {
                return false;
            }
            pi = allProfiles.indexOf(ProfileIds.EMERGENCY_63);
            if (pi != -1 && pi < allProfiles.size() - 1) {
                return false;
            }
        } else {
            // A single ID must be known and must not be a fixed profile.
            if (!ProfileIds.ALL_PROFILE.contains(profileIds)) {
                return false;
            } else {
                return !ProfileIds.isFixedProfile(profileIds);
            }
        }

        return true;
    }

    @Override
    public void decodeParams() {
        // reorder runs before changeProfile, and the save comes last, so KEY_PROFILE_IDS holds the
        // order as ProfileManager ends up with it rather than the order that was read.
        ProfileManager.INSTANCE.reorder(getProfileIDsList());
        ProfileManager.INSTANCE.changeProfile();
        TrackAirProMMKV.instance().save(KEY_PROFILE_IDS, getProfileIDs());
    }

    @NonNull
    private static String getProfileIDsStr() {
        // With nothing stored, the default is every ID of ProfileIds.ALL_PROFILE in list order
        // joined by "<", e.g. three IDs a, b and c give "a<b<c".
        String profileIds = TrackAirProMMKV.instance().get(KEY_PROFILE_IDS, "");
        if (TextUtils.isEmpty(profileIds)) {
            StringBuilder profileIdsSb = new StringBuilder();
            for (int i = 0; i < ProfileIds.ALL_PROFILE.size(); i++) {
                profileIdsSb.append(ProfileIds.ALL_PROFILE.get(i));
                if (i != ProfileIds.ALL_PROFILE.size() - 1) {
                    profileIdsSb.append("<");
                }
            }
            profileIds = profileIdsSb.toString();
        }
        return profileIds;
    }

    public static List<String> getProfileIDsList() {
        // Splits on "<" without trimming, so entries come back exactly as stored.
        return Arrays.asList(getProfileIDsStr().split("<"));
    }

    private static String getProfileIDs() {
        // Uses the same "<" format as getProfileIDsStr, built from ProfileManager's current
        // profile order.
        List<Profile> profileIDs = ProfileManager.INSTANCE.getAllProfiles();
        StringBuilder profileIds = new StringBuilder();
        for (int i = 0; i < profileIDs.size(); i++) {
            profileIds.append(profileIDs.get(i).id);
            if (i != profileIDs.size() - 1) {
                profileIds.append("<");
            }
        }

        return profileIds.toString();
    }
}
