/*
 * Shadows Settings.Secure so that each read and write first asks whether the name is on the
 * platform's moved-to-Global list, and if so goes to Settings.Global's table. putInt and getString
 * pass through putString and getStringForUser, so they get the same redirect. Every method shares
 * one lazily built name set.
 */
package com.ralravex.dashcam.device.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings.Secure as Android keeps it: a setting that moved to Settings.Global (adb_enabled, ...) is read
 * from and written to Settings.Global. Robolectric keeps a table of its own for each.
 */
@Implements(Settings.Secure.class)
public class HostSettingsSecure extends ShadowSettings.ShadowSecure {
    private static Set<String> movedToGlobal;

    /**
     * Synchronized so that two threads making the first lookup at once cannot both build the set.
     */
    private static synchronized boolean movedToGlobal(String name) {
        if (movedToGlobal == null) {
            movedToGlobal = new HashSet<>();
            Settings.Secure.getMovedToGlobalSettings(movedToGlobal);
        }
        return movedToGlobal.contains(name);
    }

    @Implementation
    protected static boolean putInt(ContentResolver cr, String name, int value) {
        // The int is stored as its decimal text, so putInt(cr, "adb_enabled", 1) writes "1" to
        // Settings.Global.
        return putString(cr, name, Integer.toString(value));
    }

    @Implementation
    protected static boolean putString(ContentResolver cr, String name, String value) {
        if (movedToGlobal(name)) {
            return Settings.Global.putString(cr, name, value);
        }
        return ShadowSettings.ShadowSecure.putString(cr, name, value);
    }

    @Implementation
    protected static boolean putStringForUser(ContentResolver cr, String name, String value, int userHandle) {
        if (movedToGlobal(name)) {
            // The user handle is dropped, because Settings.Global keeps one value for all users.
            return Settings.Global.putString(cr, name, value);
        }
        return ShadowSettings.ShadowSecure.putStringForUser(cr, name, value, userHandle);
    }

    @Implementation
    protected static String getString(ContentResolver cr, String name) {
        // Reads for user 0.
        return getStringForUser(cr, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        if (movedToGlobal(name)) {
            return Settings.Global.getString(cr, name);
        }
        return ShadowSettings.ShadowSecure.getStringForUser(cr, name, userHandle);
    }
}
