/*
 * Turns off automatic account sync for the calling user and, if one exists, for a managed profile
 * of that user. The public method finds both user handles; the private overload does nothing for
 * null, so a missing profile or user manager only skips the second step.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.List;

public class Settings {

    private static final String TAG = "Settings";

    public static void disableAutoSyncAccount(Context context) {
        UserHandle userHandle = android.os.Process.myUserHandle();
        disableAutoSyncAccount(userHandle);
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null) {
            UserHandle userHandleByDisabled = getManagedProfileWithDisabled(userManager);
            disableAutoSyncAccount(userHandleByDisabled);
        }
    }

    /**
     * Returns the first profile in the list that is a managed profile with an ID different from
     * the calling user's, or null if there is none.
     */
    private static UserHandle getManagedProfileWithDisabled(UserManager userManager) {
        final int myUserId = UserHandle.myUserId();
        final List<UserInfo> profiles = userManager.getProfiles(myUserId);
        final int count = profiles.size();
        for (int i = 0; i < count; i++) {
            final UserInfo userInfo = profiles.get(i);
            if (userInfo.isManagedProfile()
                    && userInfo.getUserHandle().getIdentifier() != myUserId) {
                return userInfo.getUserHandle();
            }
        }
        return null;
    }

    private static void disableAutoSyncAccount(UserHandle userHandle) {
        // Null arrives when no separate managed profile was found.
        if (userHandle == null) {
            return;
        }

        LoggerUtil.i("06", TAG, "userHandle=" + userHandle);
        // Passes false for the given user's ID to turn that user's master auto-sync switch off.
        ContentResolver.setMasterSyncAutomaticallyAsUser(false, userHandle.getIdentifier());
    }
}
