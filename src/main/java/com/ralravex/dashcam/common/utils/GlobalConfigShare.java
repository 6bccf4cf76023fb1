/*
 * Shares dashcam settings between components through Android's Settings.Global table, keyed by the
 * string constants below. Static setters write ints, longs or strings, and getters read them back,
 * mostly with a default of 0 or false when the key was never written. The observe methods register
 * ContentObservers whose callbacks run on the handler from ThreadUtils.getEventHandler() and
 * re-read the current value when notified. The class holds no state of its own, and every call
 * uses the Context only to reach its ContentResolver.
 */
package com.ralravex.dashcam.common.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class GlobalConfigShare {

    // ign
    public static final String KEY_RALRAVEX_IGNITION_STATUS = "KEY_RALRAVEX_IGNITION_STATUS";
    // wake reason
    public static final String KEY_RALRAVEX_WAKE_REASON = "KEY_RALRAVEX_WAKE_REASON";
    // dms and adas
    public static final String KEY_RALRAVEX_CAM_CALIBRATION = "KEY_RALRAVEX_CAM_CALIBRATION";
    // device name
    private static final String KEY_RALRAVEX_DEVICE_NAME = "KEY_RALRAVEX_DEVICE_NAME";

    // MCU serial number
    public static final String KEY_RALRAVEX_MCU_SERIAL_NUMBER = "KEY_RALRAVEX_MCU_SERIAL_NUMBER";
    // dms on back cam
    public static final String KEY_RALRAVEX_BACK_CAM_IS_DMS = "KEY_RALRAVEX_BACK_CAM_IS_DMS";
    // back cam is available
    public static final String KEY_RALRAVEX_BACK_CAM_IS_AVAILABLE = "KEY_RALRAVEX_BACK_CAM_IS_AVAILABLE";
    // adas on front cam
    public static final String KEY_RALRAVEX_FRONT_CAM_IS_ADAS = "KEY_RALRAVEX_FRONT_CAM_IS_ADAS";
    // dms on back cam is activated
    public static final String KEY_RALRAVEX_CAM_IS_DMS_ACTIVATED = "KEY_RALRAVEX_CAM_IS_DMS_ACTIVATED";
    // adas on front cam is activated
    public static final String KEY_RALRAVEX_CAM_IS_ADAS_ACTIVATED = "KEY_RALRAVEX_CAM_IS_ADAS_ACTIVATED";
    // adas extrinsic parameters
    public static final String KEY_RALRAVEX_ADAS_EXTRINSIC_PARAMETERS = "KEY_RALRAVEX_ADAS_EXTRINSIC_PARAMETERS";
    // count of camera errors
    public static final String KEY_RALRAVEX_CAM_ON_ERR_COUNT = "KEY_RALRAVEX_CAM_ON_ERR_COUNT";
    // last time of camera error
    public static final String KEY_RALRAVEX_LAST_CAM_ON_ERR_TIME = "KEY_RALRAVEX_LAST_CAM_ON_ERR_TIME";

    /**
     * Lint-only marker for the two calibration results, since SOURCE retention drops it from the
     * compiled class. The chosen value is written as the middle field of the calibration string
     * and parsed back as an int.
     */
    @IntDef(flag = true,
            value = {
                Calibration.SUCCESS,
                Calibration.FAILED
            }
    )
    @Retention(RetentionPolicy.SOURCE)
    public @interface Calibration {
        byte FAILED = 0;
        byte SUCCESS = 1;
    }

    /**
     * Callback for observeDeviceNameChange; the name passed in is whatever is stored when the
     * notification arrives, and is null if the key is unset.
     */
    public interface OnConfigChange {

        void onDeviceNameChange(String deviceName);

    }

    /**
     * Callback for observeCalibrationChange, receiving the first stored field as mode and the
     * second parsed as the result.
     */
    public interface CalibrationChange {

        void onChanged(String mode, @Calibration int calibration);
    }

    /**
     * The value is stored exactly as given, with no range check.
     */
    public static void saveIgnStatus(Context context, int ignStatus) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_IGNITION_STATUS, ignStatus);
    }

    public static void saveDeviceName(Context context, String deviceName) {
        Settings.Global.putString(context.getContentResolver(), KEY_RALRAVEX_DEVICE_NAME, deviceName);
    }

    // the random suffix makes every save a change, so observers are notified even for repeated values
    public static void saveCalibration(Context context, String mode, @Calibration int calibration) {
        // For mode "adas" and SUCCESS this stores "adas,1,<uuid>". The observer splits on commas,
        // so a mode that contains a comma would shift the fields it reads.
        Settings.Global.putString(
                context.getContentResolver(),
                KEY_RALRAVEX_CAM_CALIBRATION,
                mode + "," + calibration + "," + UUID.randomUUID().toString()
        );
    }

    /**
     * Returns null when no device name has been saved yet.
     */
    public static String getDeviceName(Context context) {
        return Settings.Global.getString(context.getContentResolver(), KEY_RALRAVEX_DEVICE_NAME);
    }

    // dms
    public static boolean isBackCamDms(Context context) {
        // Booleans are stored as 1 or 0; an unset key reads as 0, and any stored value other than
        // 1 also reads as false.
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_BACK_CAM_IS_DMS, 0) == 1;
    }

    /**
     * Writes 1 or 0 so the "== 1" check in the getter reads it back correctly.
     */
    public static void setBackCamDms(Context context, boolean dms) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_BACK_CAM_IS_DMS, dms ? 1 : 0);
    }

    // back cam is available
    public static boolean isBackCamAvailable(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_BACK_CAM_IS_AVAILABLE, 0) == 1;
    }

    public static void setBackCamAvailable(Context context, boolean available) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_BACK_CAM_IS_AVAILABLE, available ? 1 : 0);
    }

    // adas
    public static boolean isFrontCamAdas(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_FRONT_CAM_IS_ADAS, 0) == 1;
    }

    public static void setFrontCamAdas(Context context, boolean adas) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_FRONT_CAM_IS_ADAS, adas ? 1 : 0);
    }

    /**
     * This activation flag lives under its own key and is set separately from the back-camera DMS
     * flag above, so either can be true while the other is false.
     */
    public static boolean isBackCamDmsActivated(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_CAM_IS_DMS_ACTIVATED, 0) == 1;
    }

    public static void setBackCamDmsActivated(Context context, boolean activated) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_CAM_IS_DMS_ACTIVATED, activated ? 1 : 0);
    }

    public static boolean isFrontCamAdasActivated(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_CAM_IS_ADAS_ACTIVATED, 0) == 1;
    }

    public static void setFrontCamAdasActivated(Context context, boolean activated) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_CAM_IS_ADAS_ACTIVATED, activated ? 1 : 0);
    }

    /**
     * The string is stored verbatim, and this class imposes no format on it; the getter returns
     * null until it has been set.
     */
    public static void setADASExtrinsicParameters(Context context, String extrinsicParameters) {
        Settings.Global.putString(context.getContentResolver(), KEY_RALRAVEX_ADAS_EXTRINSIC_PARAMETERS, extrinsicParameters);
    }

    public static String getADASExtrinsicParameters(Context context) {
        return Settings.Global.getString(context.getContentResolver(), KEY_RALRAVEX_ADAS_EXTRINSIC_PARAMETERS);
    }

    /**
     * Only stores the given number, so a caller that counts errors reads it with getCamOnErrCount,
     * adds to it, and writes it back.
     */
    public static void setCamOnErrCount(Context context, int count) {
        Settings.Global.putInt(context.getContentResolver(), KEY_RALRAVEX_CAM_ON_ERR_COUNT, count);
    }

    public static int getCamOnErrCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_RALRAVEX_CAM_ON_ERR_COUNT, 0);
    }

    /**
     * The unit of the time is set by the caller; the getter's default of 0 stands for no error
     * recorded.
     */
    public static void setLastCamOnErrTime(Context context, long time) {
        Settings.Global.putLong(context.getContentResolver(), KEY_RALRAVEX_LAST_CAM_ON_ERR_TIME, time);
    }

    public static long getLastCamOnErrTime(Context context) {
        return Settings.Global.getLong(context.getContentResolver(), KEY_RALRAVEX_LAST_CAM_ON_ERR_TIME, 0);
    }

    @SuppressLint("DefaultLocale")
    public static void observeDeviceNameChange(Context context, @NonNull final OnConfigChange change) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Each call registers another observer and nothing here unregisters it, so calling twice
        // delivers every change twice. Passing true also reports changes to descendant URIs.
        contentResolver.registerContentObserver(Settings.Global.getUriFor(KEY_RALRAVEX_DEVICE_NAME),
                true, new ContentObserver(ThreadUtils.getEventHandler()) {

                    @Override
                    public void onChange(boolean selfChange) {
                        // onChange(boolean) carries no value, so the current name is read back
                        // from the table.
                        final String deviceName = Settings.Global.getString(contentResolver, KEY_RALRAVEX_DEVICE_NAME);
                        change.onDeviceNameChange(deviceName);
                    }
                });
    }

    public static void observeCalibrationChange(Context context, @NonNull final CalibrationChange change) {
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(Settings.Global.getUriFor(KEY_RALRAVEX_CAM_CALIBRATION),
                true, new ContentObserver(ThreadUtils.getEventHandler()) {

                    // The int parsed from the string cannot be proven to be a Calibration
                    // constant, hence the suppression.
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onChange(boolean selfChange) {
                        // stored as "mode,calibration,uuid"
                        final String result = Settings.Global.getString(contentResolver, KEY_RALRAVEX_CAM_CALIBRATION);
                        if (result != null) {
                            // "adas,1,<uuid>" splits into ["adas", "1", "<uuid>"], and onChanged
                            // gets ("adas", 1). A value with fewer than two fields is ignored
                            // silently, while a non-numeric second field makes parseInt throw on
                            // the handler thread.
                            final String[] params = result.split(",");
                            if (params.length < 2) {
                                return;
                            }
                            change.onChanged(params[0], Integer.parseInt(params[1]));
                        }
                    }
                });
    }

    /**
     * Registers an observer on the wake-reason key; nothing in this class writes that key, and the
     * observer only logs each new value.
     */
    public static void observeWakeUpReason(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(Settings.Global.getUriFor(KEY_RALRAVEX_WAKE_REASON),
                true, new ContentObserver(ThreadUtils.getEventHandler()) {

                    @Override
                    public void onChange(boolean selfChange) {
                        final String result = Settings.Global.getString(contentResolver, KEY_RALRAVEX_WAKE_REASON);
                        // The value is logged as read, including "null" when the key is unset.
                        LoggerUtil.w("F0", "GlobalShare", "wakeup reason=" + result);
                    }
                });
    }
}
