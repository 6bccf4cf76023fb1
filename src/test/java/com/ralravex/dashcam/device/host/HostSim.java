package com.ralravex.dashcam.device.host;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM card's PIN lock (Robolectric's TelephonyManager has none): a locked SIM takes its PIN through
 * supplyPinReportResult, answering {result, attempts left} as the platform does (0 unlocked, 1 wrong PIN);
 * once unlocked it is ready and SIM_STATE_CHANGED is broadcast.
 */
@Implements(TelephonyManager.class)
public class HostSim extends ShadowTelephonyManager {
    private static volatile String pin;
    private static volatile int attemptsLeft = 3;

    /** A SIM locked with this PIN is in the device (state PIN_REQUIRED). */
    public static void insertLocked(TelephonyManager telephony, String simPin) {
        pin = simPin;
        attemptsLeft = 3;
        ((HostSim) org.robolectric.shadow.api.Shadow.extract(telephony)).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
    }

    @Implementation
    protected int[] supplyPinReportResult(String tried) {
        if (getSimState() != TelephonyManager.SIM_STATE_PIN_REQUIRED) {
            return new int[]{0, -1};
        }
        if (attemptsLeft <= 0 || !tried.equals(pin)) {
            attemptsLeft = Math.max(0, attemptsLeft - 1);
            if (attemptsLeft == 0) {
                setSimState(TelephonyManager.SIM_STATE_PUK_REQUIRED);
                simStateChanged("LOCKED");
            }
            return new int[]{1, attemptsLeft};
        }
        attemptsLeft = 3;
        setSimState(TelephonyManager.SIM_STATE_READY);
        simStateChanged("READY");
        return new int[]{0, attemptsLeft};
    }

    private static void simStateChanged(String state) {
        Intent intent = new Intent("android.intent.action.SIM_STATE_CHANGED");
        intent.putExtra("ss", state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
