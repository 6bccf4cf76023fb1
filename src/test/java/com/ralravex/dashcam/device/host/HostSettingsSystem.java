package com.ralravex.dashcam.device.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings.System as Android keeps it: a setting that moved to Settings.Global (airplane mode, ...) is read
 * from Settings.Global and can no longer be written here. Robolectric keeps a table of its own for each.
 */
@Implements(Settings.System.class)
public class HostSettingsSystem extends ShadowSettings.ShadowSystem {
    private static Set<String> movedToGlobal;

    private static synchronized boolean movedToGlobal(String name) {
        if (movedToGlobal == null) {
            movedToGlobal = new HashSet<>();
            Settings.System.getMovedToGlobalSettings(movedToGlobal);
        }
        return movedToGlobal.contains(name);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        if (movedToGlobal(name)) {
            return Settings.Global.getString(cr, name);
        }
        return ShadowSettings.ShadowSystem.getStringForUser(cr, name, userHandle);
    }

    @Implementation
    protected static boolean putStringForUser(ContentResolver cr, String name, String value, int userHandle) {
        if (movedToGlobal(name)) {
            return false;
        }
        return ShadowSettings.ShadowSystem.putStringForUser(cr, name, value, userHandle);
    }
}
