package com.ralravex.dashcam.device.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's real-time clock: SystemClock.setCurrentTimeMillis sets the wall clock, as on Android, and
 * leaves the uptime clock alone (Robolectric moves its uptime clock instead). The host's own clock can't be
 * set, so the device's wall clock is kept as an offset from it.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {
    private static volatile long wallClockOffset;

    @Implementation
    protected static boolean setCurrentTimeMillis(long millis) {
        wallClockOffset = millis - System.currentTimeMillis();
        return true;
    }

    /** The device's wall clock (what System.currentTimeMillis() reads on the device after a set). */
    public static long deviceTimeMillis() {
        return System.currentTimeMillis() + wallClockOffset;
    }
}
