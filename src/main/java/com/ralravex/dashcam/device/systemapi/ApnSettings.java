/*
 * Reads and resets APNs through the telephony provider. getApnDataList maps the SIM operator's
 * rows into ApnData objects, restoreDefaultApn deletes through the restore URI, and
 * getUserEnteredApnType gives ApnEditor the type for new rows. The single enum constant serves as
 * the shared instance. Runtime errors from the provider are logged, and the caller gets the rows
 * read so far or false instead of an exception.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The APN store of the telephony provider (content://telephony/carriers): the APNs of the SIM's
 * operator, and restoring the operator defaults.
 */
public enum ApnSettings {
    INSTANCE;

    private static final String TAG = "ApnSettings";
    private static final Uri RESTORE_CARRIERS_URI = Uri.parse("content://telephony/carriers/restore");
    /**
     * Types given to an APN made here: mobile data and assisted GNSS.
     */
    private static final String USER_ENTERED_APN_TYPE = "default,supl";

    /**
     * _id is read with getColumnIndexOrThrow. Every other column goes through getString and
     * getInt, which tolerate a missing column.
     */
    private static final String[] PROJECTION = {"_id", "name", "apn", "type", "edited", "mvno_type",
            "mvno_match_data", "bearer", "bearer_bitmask", "carrier_enabled"};

    /**
     * The APNs whose numeric is the SIM operator's (all of them when the SIM gives none), in name
     * order; the selected one is checked.
     */
    public List<ApnData> getApnDataList() {
        List<ApnData> list = new ArrayList<>();
        Context context = Utils.getApp();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String numeric = tm == null ? null : tm.getSimOperator();
        // With no operator code, both selection and args are null, so every APN row is returned.
        String selection = TextUtils.isEmpty(numeric) ? null : "numeric=?";
        String[] args = TextUtils.isEmpty(numeric) ? null : new String[]{numeric};
        String selectedKey = SystemInfoUtils.getSelectedApnKey();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SystemInfoUtils.APN_URI, PROJECTION, selection, args, "name ASC");
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                ApnData data = new ApnData();
                data.key = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                data.name = getString(cursor, "name");
                data.apn = getString(cursor, "apn");
                data.type = getString(cursor, "type");
                data.edited = getInt(cursor, "edited");
                data.mMvnoType = getString(cursor, "mvno_type");
                data.mMvnoMatchData = getString(cursor, "mvno_match_data");
                data.bearer = getInt(cursor, "bearer");
                data.bearerBitMask = getInt(cursor, "bearer_bitmask");
                data.carrierEnabled = getInt(cursor, "carrier_enabled") != 0;
                // Selectable when the type is empty or contains "default" or "*". For example,
                // "default,supl" qualifies, while "mms" alone does not.
                data.selectable = TextUtils.isEmpty(data.type) || data.type.contains("default") || data.type.contains("*");
                // An APN is checked when its _id equals SystemInfoUtils.getSelectedApnKey. A row
                // with a null _id is never checked.
                data.checked = data.key != null && data.key.equals(selectedKey);
                list.add(data);
            }
        } catch (RuntimeException e) {
            LoggerUtil.e("0610", TAG, "getApnDataList error=" + LoggerUtil.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Puts the operator's APNs back as the device shipped them.
     */
    public boolean restoreDefaultApn() {
        ContentResolver resolver = Utils.getApp().getContentResolver();
        try {
            // The row count is only logged. The method returns true whenever delete does not
            // throw, even when 0 rows are affected.
            int rows = resolver.delete(RESTORE_CARRIERS_URI, null, null);
            LoggerUtil.i("0610", TAG, "restore default apn, rows=" + rows);
            return true;
        } catch (RuntimeException e) {
            LoggerUtil.e("0610", TAG, "restore default apn error=" + LoggerUtil.getStackTraceString(e));
            return false;
        }
    }

    public String getUserEnteredApnType() {
        return USER_ENTERED_APN_TYPE;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column reads as null.
        return index < 0 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column or a NULL value reads as 0; for example, an absent bearer_bitmask gives
        // 0.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
