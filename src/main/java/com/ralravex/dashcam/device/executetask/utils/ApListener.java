/*
 * Turns the soft access point off after five minutes with no clients. When the client count drops
 * to zero while the access point is on, an exact alarm is set; any later client count change, or
 * the access point being disabled, cancels it first. When the alarm fires it checks again that the
 * access point is on with no clients. In FCT mode it does not close but calls
 * onApNumClientsChanged again, which sets a fresh five-minute alarm, so the check repeats.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.net.NetworkInfo;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.systemapi.ApUtil;

public class ApListener implements ApUtil.WifiNotifier.OnWifiStateCallback {

    private static final String TAG = "ApListener";

    public static final ApListener INSTANCE = new ApListener();

    /**
     * The same request code is used by setExact and cancel, so cancel removes the alarm that
     * startAutoCloseApAlarm set.
     */
    private static final int REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);

    private ApListener() {

    }

    // == ApUtil.WifiNotifier.OnWifiStateCallback ==================================================

    @Override
    public void onApStateChanged(int state, int reason) {
        if (state == ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLED) {
            cancelAutoCloseApAlarm();
        }
    }

    /**
     * Cancelling first restarts the count on every change. For example, a client joining (1) only
     * cancels, and when it leaves (0) a new five minutes starts.
     */
    @Override
    public void onApNumClientsChanged(int numClients) {
        // Cancel before starting
        cancelAutoCloseApAlarm();
        // Check if there is no client
        if (numClients <= 0) {
            // Check if Ap is enabled
            if (ApUtil.isWifiApEnabled(Utils.getApp())) {
                startAutoCloseApAlarm();
            }
        }
    }

    @Override
    public void onStaStateChanged(int state) {
        
    }

    @Override
    public void onStaConnectionStateChanged(NetworkInfo.State state) {

    }

    @Override
    public void onApClientConnected(String macAddress, int index) {

    }

    @Override
    public void onApClientDisconnected(String macAddress, int index) {

    }

    // == private methods ==========================================================================

    private void cancelAutoCloseApAlarm() {
        AlarmManagerControl.cancel(REQUEST_CODE);
    }

    private void startAutoCloseApAlarm() {
        // 5 * 60 * 1000 = 300000 ms, counted from the current wall-clock time.
        AlarmManagerControl.setExact(TAG, REQUEST_CODE, System.currentTimeMillis() + (5 * 60 * 1000), requestCode -> {
            // Both conditions are read again when the alarm fires, so the access point is closed
            // only if it is still on with no clients.
            if (ApUtil.isWifiApEnabled(Utils.getApp()) && ApUtil.getApNumClients() <= 0) {
                if (FctUtil.isFctMode()) {
                    // if fct mode, don't disable ap
                    LoggerUtil.w("06", TAG, "in fct mode, don't disable SoftAp");
                    // check again. Keep going request is same. So that keep checking.
                    onApNumClientsChanged(ApUtil.getApNumClients());
                } else {
                    LoggerUtil.w("06", TAG, "auto disable SoftAp");
                    ApUtil.closeAp(Utils.getApp());
                }
            }
        });
    }
}
