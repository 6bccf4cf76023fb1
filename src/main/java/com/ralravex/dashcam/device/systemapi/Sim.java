/*
 * Forwards SIM unlock codes to the TelephonyManager taken from the context. The PUK path returns a
 * boolean result and the PIN path returns an int array result, each unchanged.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Sim {

    /**
     * Sends the PUK together with the new PIN to set, and returns TelephonyManager's boolean
     * result as is.
     */
    public static boolean unlockPuk(Context context, String puk, String newPin) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.supplyPuk(puk, newPin);
    }

    public static int[] unlockPin(Context context, String pin) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.supplyPinReportResult(pin);
    }
}
