package com.ralravex.dashcam.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony helpers; getIMEI hands on to utilcodex.
 */
public final class PhoneUtils {

    private PhoneUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String getIMEI() {
        return com.blankj.utilcode.util.PhoneUtils.getIMEI();
    }

    /**
     * MCC+MNC of the registered network, e.g. "46000"; "" when not registered.
     */
    public static String getNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperator();
    }
}
