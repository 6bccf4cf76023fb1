package com.ralravex.dashcam.device.common.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 紧急事件接收器
 */
public class CrashReceiver extends BroadcastReceiver {
    private static final String TAG = "CrashReceiver";
    private static volatile boolean               mIsCrash       = false;
    private static           long                 mLastCrashTime = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LoggerUtil.f("0903", TAG, "Crash" + ", broadcast action=" + intent.getAction());

        long now = SystemClock.elapsedRealtime();
        // Posts only when no crash is pending and over 60000 ms have passed since the last one:
        // accepted at 100000, reset, then 150000 is still dropped. With mLastCrashTime starting at
        // 0 meaning no crash yet, the first crash after boot is always accepted.
        if (!mIsCrash && (mLastCrashTime == 0 || now - mLastCrashTime > 60000)) {
            mIsCrash = true;
            mLastCrashTime = now;

            EventBus.getDefault().post(new PSGCrashEvent(mLastCrashTime));
        }
    }

    public static boolean isCrash() {
        return mIsCrash;
    }

    /**
     * Until this is called, every crash broadcast is only logged.
     */
    public static void resetCrashStatus() {
        mIsCrash = false;
    }

    /**
     * 紧急事件
     */
    public static class PSGCrashEvent {
        public long mCrashEventElapsedRealtime;

        public PSGCrashEvent(long crashEventElapsedRealtime) {
            mCrashEventElapsedRealtime = crashEventElapsedRealtime;
        }
    }
}
