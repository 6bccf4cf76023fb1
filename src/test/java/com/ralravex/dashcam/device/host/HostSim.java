package com.ralravex.dashcam.device.host;

import android.content.Intent;
import android.telephony.PinResult;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM card and its PIN lock (Robolectric's TelephonyManager has none). The SIM's PIN is 0000 and its
 * lock is off unless a test inserts it locked; isIccLockEnabled / setIccLockEnabled read and switch the lock
 * with the PIN, and a locked SIM takes its PIN through supplyPinReportResult, answering {result, attempts left}
 * as the platform does (0 unlocked, 1 wrong PIN). Three wrong PINs in a row block the SIM (PUK required).
 * When the modem restarts (its stand-in, qlmodem, calls {@link #modemRestarting}) the SIM is not ready until
 * the modem is up again, then ready, or PIN-locked while its lock is on. Each change of the SIM's state is
 * broadcast (SIM_STATE_CHANGED).
 */
@Implements(TelephonyManager.class)
public class HostSim extends ShadowTelephonyManager {
    /** How long after its answer to the reset the modem goes down, and how long it takes to come up. */
    private static final long MODEM_DOWN_MILLIS = 1000;
    private static final long MODEM_RESTART_MILLIS = 5000;

    private static volatile String pin = "0000";
    private static volatile boolean lockEnabled;
    private static volatile int attemptsLeft = 3;

    /** A SIM locked with this PIN is in the device (state PIN_REQUIRED). */
    public static void insertLocked(TelephonyManager telephony, String simPin) {
        pin = simPin;
        lockEnabled = true;
        attemptsLeft = 3;
        ((HostSim) Shadow.extract(telephony)).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
    }

    /**
     * The modem restarts: a moment after its answer the platform finds the SIM not ready, and ready again (or
     * PIN-locked) when the modem is up.
     */
    public static void modemRestarting() {
        Thread modem = new Thread(() -> {
            try {
                Thread.sleep(MODEM_DOWN_MILLIS);
                simStateChanged(TelephonyManager.SIM_STATE_NOT_READY, "NOT_READY");
                Thread.sleep(MODEM_RESTART_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (lockEnabled) {
                simStateChanged(TelephonyManager.SIM_STATE_PIN_REQUIRED, "LOCKED");
            } else {
                simStateChanged(TelephonyManager.SIM_STATE_READY, "READY");
            }
        }, "host-modem");
        modem.setDaemon(true);
        modem.start();
    }

    @Implementation
    protected int[] supplyPinReportResult(String tried) {
        synchronized (HostSim.class) {
            if (getSimState() != TelephonyManager.SIM_STATE_PIN_REQUIRED) {
                return new int[]{0, -1};
            }
            if (!checkPin(tried)) {
                return new int[]{1, attemptsLeft};
            }
            simStateChanged(TelephonyManager.SIM_STATE_READY, "READY");
            return new int[]{0, attemptsLeft};
        }
    }

    @Implementation
    protected boolean isIccLockEnabled() {
        return lockEnabled;
    }

    /** Switches the lock on or off with the SIM's PIN, while the SIM is ready. */
    @Implementation
    protected PinResult setIccLockEnabled(boolean enabled, String tried) {
        synchronized (HostSim.class) {
            if (getSimState() != TelephonyManager.SIM_STATE_READY) {
                return PinResult.getDefaultFailedResult();
            }
            if (!checkPin(tried)) {
                return new PinResult(PinResult.PIN_RESULT_TYPE_INCORRECT, attemptsLeft);
            }
            lockEnabled = enabled;
            return new PinResult(PinResult.PIN_RESULT_TYPE_SUCCESS, attemptsLeft);
        }
    }

    /** Whether the PIN is the SIM's; a wrong one costs an attempt, and the last one blocks the SIM. */
    private static boolean checkPin(String tried) {
        if (attemptsLeft > 0 && pin.equals(tried)) {
            attemptsLeft = 3;
            return true;
        }
        attemptsLeft = Math.max(0, attemptsLeft - 1);
        if (attemptsLeft == 0) {
            simStateChanged(TelephonyManager.SIM_STATE_PUK_REQUIRED, "LOCKED");
        }
        return false;
    }

    private static void simStateChanged(int simState, String state) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        ((HostSim) Shadow.extract(telephony)).setSimState(simState);
        Intent intent = new Intent("android.intent.action.SIM_STATE_CHANGED");
        intent.putExtra("ss", state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
