/*
 * Logs the boot-complete broadcast along with the milliseconds since boot from
 * SystemClock.elapsedRealtime, and does nothing else.
 */
package com.ralravex.dashcam.device.common.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;

public class BootCompleteReceiver extends BroadcastReceiver {
    public static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerUtil.i("0603", TAG, "Boot complete. " + "elapsedRealtime=" + SystemClock
                .elapsedRealtime());
    }
}
