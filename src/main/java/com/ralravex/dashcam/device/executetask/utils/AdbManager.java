package com.ralravex.dashcam.device.executetask.utils;

import android.provider.Settings;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Use this class to enable or disable ADB
 */
public class AdbManager {

    public static final String TAG = "AdbManager";

    private Disposable mDisposable;

    private AdbManager() {
    }

    public static AdbManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Apply the current ADB state
     */
    public void init() {
        adb(isEnable());
    }

    /**
     * Enable or disable ADB
     */
    public void adb(boolean enable) {
        adb(enable, false);
    }

    /**
     * Enable or disable ADB; with root the auto disable is skipped
     */
    public void adb(boolean enable, boolean root) {
        // Any pending auto-disable timer is cancelled first, so a new enable restarts the 5-minute
        // countdown and a disable or root enable leaves no timer behind.
        stopDisposable();
        if (enable) {
            if (root) {
                LoggerUtil.e("0609", TAG, "Don't disable ADB");
            } else {
                startDisposable();
            }
        }
        // The write result is only logged; a failed write is not retried.
        boolean putInt = Settings.Secure.putInt(Utils.getApp().getContentResolver(), Settings.Global.ADB_ENABLED, enable ? 1 : 0);
        LoggerUtil.e("0609", TAG, "Enable ADB=" + enable + ",succeed=" + putInt, false);
    }

    /**
     * Disable ADB after 5min delay
     */
    private void startDisposable() {
        mDisposable = RxUtil.timer(5L, TimeUnit.MINUTES, aLong -> {
            LoggerUtil.e("0609", TAG, "Auto disable ADB", false);
            // adb(false) runs stopDisposable, which disposes this already-fired timer and clears
            // the field.
            adb(false);
        });
    }

    /**
     * Auto disable ADB task stop
     */
    public void stopDisposable() {
        if (null != mDisposable) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Check ADB is enabled
     */
    public boolean isEnable() {
        // A missing setting reads as 0, which counts as disabled.
        return Settings.Secure.getInt(Utils.getApp().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * Singleton
     */
    private static class SingleHolder {
        private static final AdbManager INSTANCE = new AdbManager();
    }
}
