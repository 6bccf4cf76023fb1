/*
 * Logging hooks for the device HTTP server. Each static callback writes one log line under
 * category "0B": start and stop at info level, errors at error level. The Context arguments are
 * unused.
 */
package com.ralravex.dashcam.deviceserver;

import android.content.Context;

import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * Receives the state changes of the device HTTP server (DeviceServerService).
 */
public class ServerManager {

    private static final String TAG = "Gene.ServerManager";

    public static void onServerStart(Context context, String hostAddress) {
        LoggerUtil.i("0B", TAG, "server started, address=" + hostAddress);
    }

    public static void onServerStop(Context context) {
        LoggerUtil.i("0B", TAG, "server stopped");
    }

    public static void onServerError(Context context, String error) {
        LoggerUtil.e("0B", TAG, "server error: " + error);
    }
}
