/*
 * Static helpers for the telephony APN provider, plus clock, network, airplane-mode and
 * mobile-data settings. APN reads and writes go through the application ContentResolver on three
 * carrier URIs. The preferapn URI names the selected APN, the current URI is read and updated by
 * row id for details and type, and the base URI takes inserts, updates and enable flags. setApn
 * and setSelectedApnKey both end by writing apn_id to preferapn, which is the row
 * getSelectedApnInfo reads back. The remaining methods are independent wrappers over
 * ConnectivityManager, TelephonyManager, Settings and AlarmManager.
 */
package com.ralravex.dashcam.device.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.systemapi.ApnSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoUtils {
    private static final String TAG = "SystemInfoUtils";
    /**
     * Position of _id in the projection used by getSelectedApnInfo, which lists _id first and apn
     * second.
     */
    private static final int ID_INDEX = 0;

    /**
     * Base carrier table, used for inserting new APNs, updating them by id and changing
     * carrier_enabled.
     */
    public static final Uri APN_URI = Uri.parse("content://telephony/carriers");
    public static final Uri APN_URI_C = Uri.parse("content://telephony/carriers/current");
    /**
     * Preferred-APN row; writing apn_id here is how both setter methods pick the default APN.
     */
    public static final Uri APN_URI_P = Uri.parse("content://telephony/carriers/preferapn");

    public static final String APN_ID = "apn_id";

    /**
     * Last key passed to setSelectedApnKey, stored before any check, so it changes even for an
     * empty key.
     */
    private static String mSelectedKey;

    public static String getSelectedApnKey() {
        Pair<String, String> info = getSelectedApnInfo();
        return info != null ? info.first : null;
    }

    public static String getSelectedApn() {
        Pair<String, String> info = getSelectedApnInfo();
        return info != null ? info.second : null;
    }

    /**
     * Queries preferapn sorted by name and reports the first row as (id, apn). Returns null when
     * the provider gives no cursor or no rows, and closes the cursor in both row cases.
     */
    public static Pair<String, String> getSelectedApnInfo() {
        Cursor c = Utils.getApp().getContentResolver().query(APN_URI_P
                , new String[]{"_id", "apn"}, null, null
                , "name ASC");
        if (c == null) return null;
        String key, apn;
        if (c.getCount() > 0) {
            c.moveToFirst();
            key = c.getString(ID_INDEX);
            apn = c.getString(1);
            LoggerUtil.i("0610", TAG, "default APN ID=" + key + ", APN=" + apn);
            c.close();
            return new Pair<>(key, apn);
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Builds a JSON string from the first row of the current URI whose _id matches the selected
     * key. Returns null when no APN is selected or JSON building fails.
     */
    public static String querySelectedApn() {
        String key = getSelectedApnKey();
        if (key == null) return null;
        Cursor c = Utils.getApp().getContentResolver().query(APN_URI_C
                , new String[]{"_id", "name", "apn", "user", "password", "authtype"}, "_id=?"
                , new String[]{key}, null);
        JSONObject object = new JSONObject();
        try {
            if (c != null) {
                if (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String apnName = c.getString(c.getColumnIndex("name"));
                    String apn = c.getString(c.getColumnIndex("apn"));
                    String user = c.getString(c.getColumnIndex("user"));
                    String password = c.getString(c.getColumnIndex("password"));
                    String authtype = c.getString(c.getColumnIndex("authtype"));
                    object.put("id", id);
                    object.put("name", apnName);
                    object.put("apn", apn);
                    object.put("user", user);
                    object.put("password", password);
                    object.put("authtype", authtype);
                }
                c.close();
            }
            // Also reached when the cursor is null or has no row, so callers get "{}" rather than
            // null in that case.
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询apn的类型
     *
     * @param key apn id
     * @return apn的类型
     */
    public static String queryApnType(String key) {
        // Returns the type column of the first row with this id, or null when there is no cursor
        // or no row.
        Cursor c = Utils.getApp().getContentResolver()
                .query(APN_URI_C, new String[]{"_id", "type"}, "_id=?", new String[]{key}, null);
        String type = null;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                type = c.getString(c.getColumnIndex("type"));
            }
            c.close();
        }
        return type;
    }

    /**
     * 更新apn的类型
     *
     * @param key  apn id
     * @param type apn类型
     * @return 更新的行数
     */
    public static int updateApnType(String key, String type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // Returns the provider's count of updated rows; 0 means no row had this id.
        return Utils.getApp().getContentResolver()
                .update(APN_URI_C, values, "_id=?", new String[]{key});
    }

    /**
     * Finds APN rows whose name equals apnName and returns the _id of the last one visited, or 0
     * when none match; setApn treats any result of 0 or less as "not present".
     */
    public static int hasApn(Context context, String apnName, String user) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cr = contentResolver.query(APN_URI_C, new String[]{"_id", "name"}, "name=?"
                , new String[]{apnName}, null);
        int id = 0;
        if (cr != null) {
            // Each matching row is printed to standard output before its id is kept, so with
            // duplicate names the last row wins.
            while (cr.moveToNext()) {
                System.out.print("ltz ");
                for (int i = 0; i < cr.getColumnCount(); i++) {
                    String s = cr.getString(cr.getColumnIndex(cr.getColumnName(i)));
                    System.out.print(" " + (TextUtils.isEmpty(s) ? "-" : s));
                }
                System.out.println();
                id = cr.getInt(cr.getColumnIndex("_id"));
            }
            cr.close();
        }
        return id;
    }

    /**
     * 启用或禁用APN
     *
     * @param key    apn id
     * @param enable 禁用或启用
     */
    public static boolean enableApn(String key, boolean enable) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 in carrier_enabled; the method returns true only when at least one row
        // with this key changed.
        values.put("carrier_enabled", enable ? 1 : 0);
        int rows = Utils.getApp().getContentResolver()
                .update(APN_URI, values, "_id=?", new String[]{key});
        LoggerUtil.i("0610", TAG, "enable=" + enable + ", rows=" + rows + ", id=" + key);
        return rows > 0;
    }

    /**
     * 设置APN，不存在时新建，存在时更新
     * 设置该APN为默认
     *
     * @param context 上下文
     * @param apn     apn name
     * @param user    username
     * @param pwd     password
     * @param authType auth type
     */
    public static boolean setApn(Context context, String apn, String user, String pwd, String authType) {
        // The SIM operator string is MCC followed by MNC; for example 46001 becomes mcc 460 and
        // mnc 01 below.
        String numeric = getSIMInfo(context);
        LoggerUtil.i("0610", TAG, "setApn numeric=" + numeric);
        // An empty operator means no SIM info, and the substring calls below need at least three
        // characters.
        if (TextUtils.isEmpty(numeric)) return false;
        if (TextUtils.isEmpty(apn)) return false;
        int id = hasApn(context, apn, user);
        LoggerUtil.i("0610", TAG, "hasApn id=" + id);
        ContentValues values = new ContentValues();
        values.put("name", apn);
        values.put("apn", apn);
        values.put("type", "default");
        values.put("numeric", numeric);
        values.put("mcc", numeric.substring(0, 3));
        values.put("mnc", numeric.substring(3, numeric.length()));
        values.put("proxy", "");
        values.put("port", "");
        values.put("mmsproxy", "");
        values.put("mmsport", "");
        values.put("user", user == null ? "" : user);
        values.put("server", "");
        values.put("password", pwd == null ? "" : pwd);
        values.put("mmsc", "");
        // A missing auth type is stored as "0".
        values.put("authtype", TextUtils.isEmpty(authType) ? "0" : authType);
        String apnType = ApnSettings.INSTANCE.getUserEnteredApnType();
        // This replaces the "default" type set above, since ContentValues keeps one value per key,
        // so the stored type is the user-entered type or an empty string.
        values.put("type", !TextUtils.isEmpty(apnType) ? apnType : "");

        values.put("protocol", "IPV4V6");
        values.put("roaming_protocol", "IPV4V6");
        values.put("carrier_enabled", 1);

        ContentResolver resolver = context.getContentResolver();

        // 日志中不输出密码
        ContentValues logValues = new ContentValues(values);
        logValues.put("password", "***");

        // 没有APN就新建一个
        if (id <= 0) {
            Uri newRow = resolver.insert(APN_URI, values);
            LoggerUtil.i("0610", TAG, "new APN, uri=" + newRow + ", values=" + logValues);
            if (newRow != null) {
                // The new row id comes from the last path segment of the returned URI; if insert
                // returns null, id keeps hasApn's value of 0 or less and no default is set.
                id = Integer.parseInt(newRow.getLastPathSegment());
            }
        } else {
            // Updates only the row whose id hasApn returned.
            int rows = resolver.update(APN_URI, values, "_id=?", new String[]{String.valueOf(id)});
            LoggerUtil.i("0610", TAG, "update APN, rows=" + rows + ", values=" + logValues);
        }

        LoggerUtil.i("0610", TAG, "APN id=" + id);

        // The result reflects only the preferapn update, so a successful insert or update followed
        // by a failed default step still returns false.
        boolean isSuccess = false;
        // 设置默认APN
        if (id > 0) {
            values = new ContentValues();
            values.put(APN_ID, id);
            // Writing apn_id with no selection makes the new or updated row the preferred APN.
            isSuccess = resolver.update(APN_URI_P, values, null, null) > 0;
        }
        return isSuccess;
    }

    /**
     * 设置默认APN
     *
     * @param apnKey apn id
     * @return 设置结果
     */
    public static boolean setSelectedApnKey(String apnKey) {
        mSelectedKey = apnKey;
        if (TextUtils.isEmpty(apnKey)) return false;
        ContentResolver contentResolver = Utils.getApp().getContentResolver();

        String apnType = queryApnType(apnKey);
        // A row with no type counts as default, so no type update happens for it.
        if (apnType == null) apnType = "default";

        // 查询APN的类型，非default的需要添加default
        if (!apnType.contains("default")) {
            // For example "mms" becomes "mms,default", and "mms," also becomes "mms,default", so
            // the list stays comma separated.
            if (!apnType.endsWith(",")) apnType += ",";
            apnType += "default";
            LoggerUtil.i("0610", TAG, "updateApnType=" + apnType + "; row="
                    + updateApnType(apnKey, apnType));
        }

        ContentValues values = new ContentValues();
        // Uses the stored field, which equals apnKey at this point.
        values.put(APN_ID, mSelectedKey);
        // Returns true only when this update changes at least one row.
        int rows = contentResolver.update(APN_URI_P, values, null, null);

        LoggerUtil.i("0610", TAG, "set default apn, key=" + apnKey);

        return rows > 0;
    }

    public static void restartApp(Context context) {
        // FLAG_ONE_SHOT lets this pending intent for the app's launch activity fire only once.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The alarm must be set before the process exits so the system can start the activity
        // after the app is gone.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 2500, restartIntent); // 2500ms后重新启动

        //退出程序
        System.exit(-1);
    }

    /**
     * return the SIM operator (MCC+MNC)
     */
    private static String getSIMInfo(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimOperator();
    }

    public static String getDateTime(){
        // Formats the current local time as fourteen digits, year through seconds, with no
        // separators.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return df.format(new Date(System.currentTimeMillis()));
    }

    public static String getTimezone(){
        DateFormat df = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
        // When the offset text contains a colon, only the hours part is kept: +08:00 gives +08,
        // and +05:30 gives +05, dropping the minutes.
        return df.format(new Date(System.currentTimeMillis())).split(":")[0];
    }

    /*是否已经连接了gprs*/
    public static boolean isMobileConnected(Context context) {
        //getSystemService()会根据Context.XXX常量获取到相应的XXXManager。
        //用于管理网络连接的状态
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // Looks only at the mobile network; a Wi-Fi connection does not count here.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
    }

    /**
     * 判断飞行模式是否开启
     *
     * @param context 上下文
     * @return 开启/关闭，默认false
     */
    public static boolean isAirModeOn(Context context) {
        // Reads the System table with a default of 0, so a missing setting counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * 设置飞行模式
     *
     * @param isOn true开启，false关闭
     */
    public static void setAirPlaneMode(boolean isOn) {
        Settings.Global.putInt(Utils.getApp().getContentResolver()
                , Settings.Global.AIRPLANE_MODE_ON
                , isOn ? 1 : 0);
        // 广播飞行模式信号的改变，让相关获取应用响应
        Intent mAirPlaneIntent = new Intent("android.intent.action.AIRPLANE_MODE");
        // The state extra carries the new boolean so receivers of the broadcast can read it.
        mAirPlaneIntent.putExtra("state", isOn);
        Utils.getApp().sendBroadcast(mAirPlaneIntent);
    }

    /**
     * Returns 0 with no connection, 1 when mobile or Wi-Fi is connected, and 5 when mobile is
     * connected and roaming. The roaming check runs last, so it wins even when Wi-Fi is also
     * connected: Wi-Fi connected plus roaming mobile gives 5.
     */
    public static int connectedState(Context context) {
        int connectState = 0;
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        //GPRS is connect
        if (mobNetInfo != null && mobNetInfo.isConnected()) {
            connectState = 1;
        }

        //wifi is connect
        NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
            connectState = 1;
        }

        //GPRS is connect and network is roaming
        if (mobNetInfo != null && mobNetInfo.isConnected() && mobNetInfo.isRoaming()) {
            connectState = 5;
        }
        return connectState;
    }

    /*重新设置数据连接,_isEnable是否启用*/
    public static void setMobileDataEnabled(Context context, boolean _isEnable) {
        // In FCT mode the request is overridden, so data is turned off whatever _isEnable was.
        if (VariableSharing.isFctMode()) {
            LoggerUtil.w("11", TAG, "in FCT mode, not allowed to set data enable");
            _isEnable = false;
        }
        //getSystemService()会根据Context.XXX常量获取到相应的XXXManager。
        //正确地实例化了TelephonyManager类
        TelephonyManager mTelephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The value applied and logged is the one left after the FCT override.
        mTelephonyManager.setDataEnabled(_isEnable);

        LoggerUtil.i("0F", TAG, "setDataEnabled=" + _isEnable);
    }
}
