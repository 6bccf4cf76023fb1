/*
 * Singleton that, once init registers it with GNSSLossManager, stores the latest no-fix span and
 * reports a loss when more than 3000 ms have passed since GNSSManager's last location time.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.os.SystemClock;

/***
 * 定位失败计时
 * 距上一次定位超过3秒视为定位丢失
 */
public class LocationFailedManager implements GNSSLossManager.Listener {
    private static final LocationFailedManager INSTANCE = new LocationFailedManager();
    private volatile long mMillis;

    private LocationFailedManager() {
    }

    public static LocationFailedManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        GNSSLossManager.getInstance().addListener(this, 120);
    }

    @Override
    public void onFixFailedTime(long millis) {
        mMillis = millis;
    }

    public boolean isLoss() {
        // The comparison is strict, so exactly 3000 ms is not a loss.
        return SystemClock.elapsedRealtime() - GNSSManager.getLastLocationTime() > 3000L;
    }
}
