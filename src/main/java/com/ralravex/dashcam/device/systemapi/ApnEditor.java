/*
 * Builds one APN row from the constructor's values and the SIM's operator code, then inserts it
 * into the APN table at SystemInfoUtils.APN_URI. The type comes from
 * ApnSettings.getUserEnteredApnType, so every APN made here gets the same types. Invalid input, or
 * an insert that throws or returns no URI, gives null instead of an exception.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;

/**
 * Makes one new APN for the SIM's operator in the telephony provider.
 */
public class ApnEditor {
    private static final String TAG = "ApnEditor";

    private final String mApn;
    private final String mUser;
    private final String mPassword;
    private final String mAuthType;
    private final String mMvnoType;
    private final String mMvnoMatchData;

    public ApnEditor(String apn, String user, String password, String authType, String mvnoType, String mvnoMatchData) {
        mApn = apn;
        mUser = user;
        mPassword = password;
        mAuthType = authType;
        mMvnoType = mvnoType;
        mMvnoMatchData = mvnoMatchData;
    }

    /**
     * Saves the APN when it has a name and the SIM gives its operator (MCC and MNC); returns the new
     * row's id, or null when nothing was saved.
     */
    public String validateAndSaveApnData() {
        Context context = Utils.getApp();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String numeric = tm == null ? null : tm.getSimOperator();
        // numeric is MCC followed by MNC. Fewer than 5 characters cannot be split into a 3-digit
        // MCC and a 2- or 3-digit MNC, and an unavailable TelephonyManager also stops here.
        if (TextUtils.isEmpty(mApn) || numeric == null || numeric.length() < 5) {
            LoggerUtil.e("0610", TAG, "invalid apn=" + mApn + ", numeric=" + numeric);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("name", mApn);
        values.put("apn", mApn);
        values.put("user", mUser == null ? "" : mUser);
        values.put("password", mPassword == null ? "" : mPassword);
        // A missing auth type is stored as "0", and a null user or password as an empty string.
        values.put("authtype", TextUtils.isEmpty(mAuthType) ? "0" : mAuthType);
        values.put("type", ApnSettings.INSTANCE.getUserEnteredApnType());
        values.put("numeric", numeric);
        // For example, "310260" gives mcc "310" and mnc "260", while "23415" gives "234" and "15".
        values.put("mcc", numeric.substring(0, 3));
        values.put("mnc", numeric.substring(3));
        values.put("protocol", "IPV4V6");
        values.put("roaming_protocol", "IPV4V6");
        values.put("carrier_enabled", 1);
        values.put("edited", 1);
        // MVNO columns are written only when a type is given; the match data then defaults to "".
        if (!TextUtils.isEmpty(mMvnoType)) {
            values.put("mvno_type", mMvnoType);
            values.put("mvno_match_data", mMvnoMatchData == null ? "" : mMvnoMatchData);
        }
        try {
            Uri uri = context.getContentResolver().insert(SystemInfoUtils.APN_URI, values);
            LoggerUtil.i("0610", TAG, "new apn=" + mApn + ", uri=" + uri);
            // The last path segment of the returned row URI is the new row's id, as a string.
            return uri == null ? null : uri.getLastPathSegment();
        } catch (RuntimeException e) {
            LoggerUtil.e("0610", TAG, "save apn error=" + LoggerUtil.getStackTraceString(e));
            return null;
        }
    }
}
