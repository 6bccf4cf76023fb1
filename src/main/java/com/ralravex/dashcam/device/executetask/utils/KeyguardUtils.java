/*
 * Dismisses the lock screen through KeyguardManager on behalf of an Activity registered earlier
 * with setActivity. dismiss hands the work to RxUtil.runOnIo when called on the main thread and
 * otherwise runs it directly. The request is made only when the keyguard is locked and an activity
 * is set, and the screen is turned on first. Dismiss results are only logged.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;

public class KeyguardUtils {

    private static final String TAG = "KeyguardUtils";
    /**
     * Volatile because setActivity writes it and dismissAsync may read it from another thread.
     */
    private static volatile Activity activity;

    public static void setActivity(Activity activity) {
        KeyguardUtils.activity = activity;
    }

    public static void dismiss() {

        if (ThreadUtils.isMainThread()) {
            RxUtil.runOnIo(aLong -> {
                dismissAsync();
            });
        } else {
            dismissAsync();
        }
    }

    private static void dismissAsync() {
        KeyguardManager keyguardManager = (KeyguardManager)Utils.getApp().getSystemService(Context.KEYGUARD_SERVICE);

        // Copying to a local means the null check and the later requestDismissKeyguard both use
        // the same reference, even if setActivity runs in between.
        Activity currentActivity = activity;

        // If no activity is set, the keyguard service is absent, or the device is not locked, the
        // method does nothing.
        if (keyguardManager != null && currentActivity != null && keyguardManager.isKeyguardLocked()) {
            ScreenOnOffManager.getInstance().tryScreenOn();
            keyguardManager.requestDismissKeyguard(currentActivity, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissError() {
                    LoggerUtil.i("06", TAG, "onDismissError");
                }

                @Override
                public void onDismissSucceeded() {
                    LoggerUtil.i("06", TAG, "onDismissSucceeded");
                }

                @Override
                public void onDismissCancelled() {
                    LoggerUtil.i("06", TAG, "onDismissCancelled");
                }
            });
            LoggerUtil.i("06", TAG, "requestDismissKeyguard");
        }
    }
}
