/*
 * Static wrappers over android.util.Log that write every message at its level under the fixed tag
 * "DeviceServer", turning the argument into text with toString so any object can be passed.
 */
package com.ralravex.dashcam.deviceserver.utils;

import android.util.Log;

public class Logger {
    private static final boolean DEBUG = true;
    private static final String TAG = "DeviceServer";

    public Logger() {
    }

    public static void i(Object msg) {
        // A null message is logged as the text "null" instead of reaching toString.
        Log.i("DeviceServer", msg == null ? "null" : msg.toString());
    }

    public static void d(Object msg) {
        Log.d("DeviceServer", msg == null ? "null" : msg.toString());
    }

    public static void v(Object msg) {
        Log.v("DeviceServer", msg == null ? "null" : msg.toString());
    }

    public static void w(Object msg) {
        Log.w("DeviceServer", msg == null ? "null" : msg.toString());
    }

    public static void e(Object msg) {
        Log.e("DeviceServer", msg == null ? "null" : msg.toString());
    }
}
