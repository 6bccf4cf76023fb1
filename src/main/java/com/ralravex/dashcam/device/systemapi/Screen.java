/*
 * Static helpers that get PowerManager from the given context on every call and forward wake,
 * sleep, shutdown and reboot requests to it. No state is kept between calls.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.Context;
import android.os.PowerManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;

public class Screen {

    private static final String TAG = "Screen";

    /**
     * The time argument is passed to PowerManager unchanged as the event time of the wake.
     */
    public static void wakeUp(Context context, long time) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.wakeUp(time);
    }

    public static void goToSleep(Context context, long time) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.goToSleep(time);
    }

    public static void shutdown(Context context) {
        LoggerUtil.i("06", TAG, "shutdown System...");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Logs before the call, because a shutdown may not return.
        powerManager.shutdown(false, null, true);
    }

    public static void reboot(Context context, String reason) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot(reason);
    }
}
