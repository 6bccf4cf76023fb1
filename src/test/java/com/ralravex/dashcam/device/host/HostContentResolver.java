package com.ralravex.dashcam.device.host;

import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform's sync switch per user, which Robolectric implements only for the calling user: each user
 * shares the one switch here (the host has one user).
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {
    @Implementation
    protected static void setMasterSyncAutomaticallyAsUser(boolean sync, int userId) {
        setMasterSyncAutomatically(sync);
    }
}
