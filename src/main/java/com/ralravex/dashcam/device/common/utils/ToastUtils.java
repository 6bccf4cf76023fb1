/*
 * Shows toasts with the application context, handing the work to RxUtil.runOnMain; the short and
 * long variants only pick the duration.
 */
package com.ralravex.dashcam.device.common.utils;

import android.widget.Toast;

import com.ralravex.dashcam.common.utils.Utils;

public class ToastUtils {
    public static void show(final String message, final int length){
        // The message and length are captured by the lambda and used when RxUtil runs it.
        RxUtil.runOnMain(data -> Toast.makeText(Utils.getApp(), message, length).show());
    }

    public static void showShort(final String message){
        show(message, Toast.LENGTH_SHORT);
    }

    public static void showLong(final String message){
        show(message, Toast.LENGTH_LONG);
    }
}
