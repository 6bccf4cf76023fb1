/*
 * Reports and toggles the device's NFC and Android Beam state through the platform NfcAdapter.
 * operatorNfc is the one blocking call: it registers a receiver for adapter state broadcasts, asks
 * the adapter to switch, then waits up to five seconds for a settled on or off state before
 * unregistering. The other methods are single adapter queries or requests.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NFC {

    private static final String TAG = "MyNFC";

    /**
     * Checks only whether the hardware feature is declared, not whether NFC is switched on.
     */
    public static boolean nfcExists(Context context) {
        boolean exists = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        LoggerUtil.i("060E", TAG, "nfcExists:" + exists);
        return exists;
    }

    // 检测nfc是否已经开启
    public static boolean isNfcEnabled(Context context) {
        // A device without an adapter reports false rather than failing.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    // 检测AndroidBeam是否已经开启
    public static boolean isBeamEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isNdefPushEnabled();
    }

    // 操作AndroidBeam的开关
    public static void operatorAndroidBeam(Context context, boolean enable) {
        // The boolean from the adapter is only logged; the caller gets no result.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        boolean result = enable ? adapter.enableNdefPush() : adapter.disableNdefPush();
        LoggerUtil.i("06", TAG, "AndroidBeam, enable=" + enable + ", success=" + result);
    }

    /**
     * Returns at once when the adapter is already in the requested state, so no receiver is
     * registered and no wait happens.
     */
    public static void operatorNfc(Context context, boolean enable) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (enable && adapter.isEnabled()) {
            LoggerUtil.i("06", TAG, "already on");
            return;
        }
        if (!enable && !adapter.isEnabled()) {
            LoggerUtil.i("06", TAG, "already off");
            return;
        }

        // One count is enough because either settled state, on or off, releases the wait.
        CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state;
                // Transitional states are only logged; -1 is the fallback when the broadcast
                // carries no state.
                switch (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1)) {
                    case NfcAdapter.STATE_OFF:
                        latch.countDown();
                        state = "off";
                        break;
                    case NfcAdapter.STATE_TURNING_ON:
                        state = "turning_on";
                        break;
                    case NfcAdapter.STATE_ON:
                        latch.countDown();
                        state = "on";
                        break;
                    case NfcAdapter.STATE_TURNING_OFF:
                        state = "turning_off";
                        break;
                    default:
                        state = "unknown " + intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
                        break;
                }
                LoggerUtil.i("06", TAG, "adapter state=" + state + ", " + Thread.currentThread().getName());
            }
        };
        // The receiver is registered before the switch request so the state broadcast cannot be
        // missed, and its callbacks are delivered on the handler from ApUtil.getApHandler().
        context.registerReceiver(receiver, filter, null, ApUtil.getApHandler());
        boolean result = enable ? adapter.enable() : adapter.disable();
        LoggerUtil.i("06", TAG, "NFC, enable=" + enable + ", success=" + result);
        try {
            // On timeout or interrupt the method only logs, and still unregisters the receiver
            // below.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                LoggerUtil.i("06", TAG, "operator NFC failed");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        context.unregisterReceiver(receiver);
    }
}
