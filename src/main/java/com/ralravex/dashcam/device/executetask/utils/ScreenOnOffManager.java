/*
 * Tracks screen on and off through a broadcast receiver registered once by init, and passes each
 * change to listeners held by BaseStateManager. While ignition is on, a screen-off is answered by
 * waking the screen again instead of notifying listeners. tryScreenOn wakes the screen and, off
 * the main thread, waits up to five seconds on SCREEN_ON_LOCK, which the receiver notifies when
 * the screen-on broadcast arrives. The class also holds at most one partial wake lock, managed
 * through acquire and release.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.systemapi.Screen;

public class ScreenOnOffManager extends BaseStateManager<ScreenOnOffManager.ScreenListener> {

    public static final String TAG = ScreenOnOffManager.class.getSimpleName();

    private PowerManager.WakeLock mWakeLock;

    /**
     * Monitor shared by the receiver's notifyAll and the wait in tryScreenOn.
     */
    private static final Object SCREEN_ON_LOCK = new Object();

    private ScreenOnOffManager() {
    }

    public static ScreenOnOffManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private boolean mIsInitScreenReceiver = false;

    /**
     * Set at construction and updated on each screen-on broadcast seen while the screen reports
     * on.
     */
    private long mLastScreenOnElapsedTime = SystemClock.elapsedRealtime();

    public long getLastScreenOnElapsedTime() {
        return mLastScreenOnElapsedTime;
    }

    public void init() {
        // Keeps init from registering a second receiver on repeated calls.
        if (mIsInitScreenReceiver) {
            return;
        }

        mIsInitScreenReceiver = true;

        BroadcastReceiver receiver = new BroadcastReceiver() {

            private static final String TAG = "PowerScreenReceiver";

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    LoggerUtil.i("0903", TAG, "ScreenOff");
                    if (IgnitionManager.getInstance().isIgnitionOn()) {
                        LoggerUtil.i("0903", TAG, "It's IgnitionOn, not allow ScreenOff");
                        screenOn();
                    } else {
                        forEach(ScreenListener::onScreenOff);
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // The broadcast is acted on only if PowerManager still reports the screen on.
                    if (isScreenOn()) {
                        LoggerUtil.i("0903", TAG, "ScreenOn");
                        mLastScreenOnElapsedTime = SystemClock.elapsedRealtime();
                        forEach(ScreenListener::onScreenOn);
                        synchronized (SCREEN_ON_LOCK) {
                            SCREEN_ON_LOCK.notifyAll();
                        }
                    }
                }
            }
        };

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        Utils.getApp().registerReceiver(receiver, screenFilter);

    }

    public boolean isScreenOn() {
        return ((PowerManager) Utils.getApp().getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }


    public void tryScreenOn() {
        boolean pass = isScreenOn();
        if (!pass) {
            //唤醒屏幕
            screenOn();
            // The receiver runs on the main thread, so waiting here would block the very broadcast
            // that ends the wait; on the main thread the method returns right after waking.
            if (ThreadUtils.isMainThread()) {
                return;
            }
            synchronized (SCREEN_ON_LOCK) {
                try {
                    // Checked again under the lock so no wait starts if the screen came on before
                    // the lock was taken.
                    if (!isScreenOn()) {
                        // After 5000 ms the method returns whether or not the screen came on; an
                        // interrupt is logged and also ends the wait.
                        SCREEN_ON_LOCK.wait(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void screenOn() {
        LoggerUtil.f("0903", TAG, "wake up " + Utils.getStackTrace());
        Screen.wakeUp(Utils.getApp(), SystemClock.uptimeMillis());
    }

    public void acquire() {
        // Drops any earlier lock first, so this object holds one at a time.
        release();
        PowerManager powerManager = (PowerManager) Utils.getApp().getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running but does not keep the screen on.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralravex.dashcam.device:wakelock");
        mWakeLock.acquire();
    }

    public void release() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void screenOff() {
        Screen.goToSleep(Utils.getApp(), SystemClock.uptimeMillis());
        LoggerUtil.f("0903", TAG, "go to sleep");
    }

    @Override
    protected void onAddListener(ScreenListener listener) {
        // A new listener receives the current state at once, then later changes.
        if (isScreenOn()) {
            listener.onScreenOn();
        } else {
            listener.onScreenOff();
        }
    }

    private static class SingleHolder {
        private static final ScreenOnOffManager INSTANCE = new ScreenOnOffManager();
    }

    public interface ScreenListener {

        /**
         * Optional; only onScreenOff must be implemented.
         */
        default void onScreenOn() {
        }

        void onScreenOff();

    }
}
