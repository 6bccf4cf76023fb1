/*
 * Saves selected device states to DefMMKV as "positive" or "negative" so that, after a restart,
 * the first report of an unchanged state can be skipped. The saved states are GEO and PEO status
 * per ID, ignition, main power, SSR and the last known location. init registers listeners that
 * rewrite a stored value whenever its state changes and that rewrite all of them when
 * SaveStateManager fires. Each isSend* method compares the stored value with the live state only
 * on its first call in a process run, and returns false when they match. Saving and comparing only
 * happen while the PDS mode is 1; a stored mode of 2 is replaced at init.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.power.BaseBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;

import org.json.JSONException;

public final class PDSManager {

    private static final String TAG = "PDSManager";

    private static final String KEY_PDS_LAST_MODE = "KEY_PDS_LAST_MODE";
    private static final String KEY_PDS_GEO_STATUS = "KEY_PDS_GEO_STATUS";
    private static final String KEY_PDS_PEO_STATUS = "KEY_PDS_PEO_STATUS";
    private static final String KEY_PDS_IGNITION_STATUS = "KEY_PDS_IGNITION_STATUS";
    private static final String KEY_PDS_MAIN_POWER_STATUS = "KEY_PDS_MAIN_POWER_STATUS";
    private static final String KEY_PDS_SSR_STATUS = "KEY_PDS_SSR_STATUS";
    private static final String KEY_PDS_LAST_KNOWN_LOCATION = "KEY_PDS_LAST_KNOWN_LOCATION";

    private static final String STATUS_POSITIVE = "positive";
    private static final String STATUS_NEGATIVE = "negative";

    /**
     * Computed once when the class loads, so later changes to the maximum PEO ID do not resize the
     * arrays. GEO and PEO IDs must lie in 0..getMaxID(), or the array lookups go out of range.
     */
    private static final byte GEO_PEO_ID_COUNTS =
            (byte)(ProtocolControl.INSTANCE.PEO.getMaxID() + 1);


    /** 各状态是否已处理过 */
    private static final boolean[] mIsProcessedGEO = new boolean[GEO_PEO_ID_COUNTS];
    /**
     * Per-ID one-shot flags. Once set, the matching isSend* call skips the comparison for the rest
     * of the process. clearState does not reset them.
     */
    private static final boolean[] mIsProcessedPEO = new boolean[GEO_PEO_ID_COUNTS];
    private static boolean mIsProcessedIgnition = false;
    private static boolean mIsProcessedMainPowerStatus = false;
    private static boolean mIsProcessedSSRStatus = false;

    /**
     * elapsedRealtime of the last save attempt; 0 until the first one. At 60 s of uptime a
     * non-forced save therefore compares 60000 - 0 with 180000 and is skipped.
     */
    private static long mSaveLastLocationTime;

    private PDSManager() {}

    /**
     * Restores the stored location into GNSSManager before adding the save listeners, so the
     * restored value is in place before any later save reads it.
     */
    public static void initLocation() {
        // 恢复上次保存的位置
        GNSSLocation lastLocation = getLastLocation();
        // Null when PDS is disabled, saving the position is off, nothing is stored, or the stored
        // JSON fails to parse.
        if (lastLocation != null)
        {
            LoggerUtil.f("0105", TAG, "init location");
            GNSSManager.setLastLocation(lastLocation);
        }
        // 保存上次位置监听
        SaveStateManager.getInstance().addListener(saveState ->
                saveLastLocation(true));
        // Every GNSS update calls a throttled save. Only the SaveStateManager callback above
        // forces a save.
        GNSSManager.addListener(location -> saveLastLocation(false));
    }

    /**
     * Mode 2 found at startup is not kept. Stored states are cleared and the last mode saved by
     * resetLogicalStatesList is applied instead.
     */
    public static void init() {
        if(ProtocolControl.get(IProtocolConfig.PDS.class).getPDSMode() == 2)
        {
            clearState();
            byte mode = getLastPdsMode();
            // A saved mode of 2 becomes 1. When no mode was ever saved, getLastPdsMode returns 1
            // as well.
            if (2 == mode) mode = 1;
            ProtocolControl.get(IProtocolConfig.PDS.class).changePDSMode(mode);

            LoggerUtil.f("0105", TAG, "Last mode is 2, change mode to "+ mode);
        }

        // When SaveStateManager fires, every GEO/PEO ID and the three single states are written,
        // so the store matches the live states at that moment.
        SaveStateManager.getInstance().addListener(saveState -> {
            for (byte id = 0; id < GEO_PEO_ID_COUNTS; id++) {
                saveGeo(id);
                savePeo(id);
            }
            saveIgnition();
            saveMainPowerStatus();
            saveSSR();
        });

        // Each transition rewrites only the affected ID, so the stored value always follows the
        // latest known state.
        GeoPeoStatusManager.addListener(new GeoPeoStatusManager.GeoStatusListener() {
            @Override
            public void onGeoIn(byte id) {
               saveGeo(id);
            }

            @Override
            public void onGeoOut(byte id) {
                saveGeo(id);
            }

            @Override
            public void onPeoIn(byte id) {
                savePeo(id);
            }

            @Override
            public void onPeoOut(byte id) {
                savePeo(id);
            }
        });
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                saveIgnition();
            }

            @Override
            public void onIgnitionOff() {
                saveIgnition();
            }
        });
        ExternalPowerManager.getInstance().addListener(new BaseBatteryManager.BatteryListener() {
            @Override
            public void onConnected() {
                saveMainPowerStatus();
            }

            @Override
            public void onDisconnected() {
               saveMainPowerStatus();
            }
        });
        SSRManager.getInstance().addListener(new SSRManager.StartStopListener() {
            @Override
            public void onStarted() {
                saveSSR();
            }

            @Override
            public void onStopped() {
                saveSSR();
            }
        }, false);
    }

    /**
     * 是否发送SSR报文
     */
    public static boolean isSendSSR() {
        // Returns false only on the first call in a run, and only when PDS is enabled and the
        // stored SSR state equals the current one. The stored key is removed in that case. For
        // example, stored "positive" with SSR started gives false; a null current state or any
        // later call gives true.
        boolean result = true;
        if (!mIsProcessedSSRStatus) {
            // The flag is set before the enable check, so if PDS is disabled on the first call no
            // comparison happens later in this run, even if PDS is enabled afterwards.
            mIsProcessedSSRStatus = true;
            if (isEnable()) {
                String statusLocal = DefMMKV.instance().get(KEY_PDS_SSR_STATUS);
                Boolean statusCurrent = SSRManager.getInstance().isStarted();
                if (statusCurrent != null) {
                    if (statusCurrent && STATUS_POSITIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_SSR_STATUS);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendSSR: false, because positive");
                        return result;
                    } else if (!statusCurrent && STATUS_NEGATIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_SSR_STATUS);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendSSR: false, because negative");
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 是否发送GEO报文
     */
    public static boolean isSendGeo(byte id) {
        // Same one-shot rule as isSendSSR, applied per GEO ID: stored "negative" while isGeoIn(id)
        // is false returns false once and removes that ID's key.
        boolean result = true;
        if (!mIsProcessedGEO[id]) {
            mIsProcessedGEO[id] = true;
            if (isEnable()) {
                String statusLocal = DefMMKV.instance().get(KEY_PDS_GEO_STATUS + id);
                Boolean statusCurrent = GeoPeoStatusManager.isGeoIn(id);
                if (statusCurrent != null) {
                    if (statusCurrent && STATUS_POSITIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_GEO_STATUS + id);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendGeo: false, because positive");
                        return result;
                    } else if (!statusCurrent && STATUS_NEGATIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_GEO_STATUS + id);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendGeo: false, because negative");
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 是否发送PEO报文
     * @param id PEO ID号
     */
    public static boolean isSendPeo(byte id) {
        // Per-ID counterpart for PEO, with the same one-shot match-and-remove rule as isSendGeo.
        boolean result = true;
        if (!mIsProcessedPEO[id]) {
            mIsProcessedPEO[id] = true;
            if (isEnable()) {
                String statusLocal = DefMMKV.instance().get(KEY_PDS_PEO_STATUS + id);
                Boolean statusCurrent = GeoPeoStatusManager.isPeoIn(id);
                if (statusCurrent != null) {
                    if (statusCurrent && STATUS_POSITIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_PEO_STATUS + id);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendPeo: false, because positive");
                        return result;
                    } else if (!statusCurrent && STATUS_NEGATIVE.equals(statusLocal)) {
                        DefMMKV.instance().remove(KEY_PDS_PEO_STATUS + id);
                        result = false;
                        LoggerUtil.f("0105", TAG, "isSendPeo: false, because negative");
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 是否发送外部电源状态
     * @return true-发送
     */
    public static boolean isSendMainPowerStatus() {
        // Same one-shot comparison as the others, but the stored main power value is left in place
        // when it matches. The current state here is a plain boolean, so there is no null case.
        if (!mIsProcessedMainPowerStatus) {
            mIsProcessedMainPowerStatus = true;
            LoggerUtil.f("0105", TAG, "Processed main power");
            if (isEnable()) {
                String statusLocal = DefMMKV.instance().get(KEY_PDS_MAIN_POWER_STATUS);
                boolean statusCurrent = ExternalPowerManager.getInstance().isConnected();
                if (statusCurrent && STATUS_POSITIVE.equals(statusLocal)) {
                    LoggerUtil.f("0105", TAG, "isSendMainPowerStatus: false, because positive");
                    return false;
                } else if (!statusCurrent && STATUS_NEGATIVE.equals(statusLocal)) {
                    LoggerUtil.f("0105", TAG, "isSendMainPowerStatus: false, because negative");
                    return false;
                }
                LoggerUtil.f("0105", TAG, "PDS main power allow. "+
                        "connect="+ statusCurrent +", status="+ statusLocal);
                return true;
            }
            LoggerUtil.f("0105", TAG, "PDS main power disabled.");
        }
        return true;
    }

    /**
     * 是否发送点火状态
     */
    public static boolean isSendIgnition() {
        // Ignition version of the one-shot check. As with main power, a matching stored value is
        // not removed.
        if (!mIsProcessedIgnition) {
            mIsProcessedIgnition = true;
            if (isEnable()) {
                String statusLocal = DefMMKV.instance().get(KEY_PDS_IGNITION_STATUS);
                boolean statusCurrent = IgnitionManager.getInstance().isIgnitionOn();
                if (statusCurrent && STATUS_POSITIVE.equals(statusLocal)) {
                    LoggerUtil.f("0105", TAG, "isSendIgnition: false, because positive");
                    return false;
                } else if (!statusCurrent && STATUS_NEGATIVE.equals(statusLocal)) {
                    LoggerUtil.f("0105", TAG, "isSendIgnition: false, because negative");
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 重置逻辑状态列表
     */
    public static void resetLogicalStatesList(byte mode) {
        // Saves the mode so that a later init that finds mode 2 can switch back to it.
        clearState();
        DefMMKV.instance().saveInt(KEY_PDS_LAST_MODE, mode);
    }

    public static byte getLastPdsMode() {
        // Defaults to 1 when nothing is stored. The stored int is narrowed to a byte.
        return (byte) DefMMKV.instance().getInt(KEY_PDS_LAST_MODE, 1);
    }

    /**
     * Removes every stored state, including the last known location. The in-memory processed flags
     * are untouched.
     */
    public static void clearState() {
        for (byte id = 0; id < GEO_PEO_ID_COUNTS; id++) {
            DefMMKV.instance().remove(KEY_PDS_GEO_STATUS + id);
            DefMMKV.instance().remove(KEY_PDS_PEO_STATUS + id);
        }
        DefMMKV.instance().remove(KEY_PDS_IGNITION_STATUS);
        DefMMKV.instance().remove(KEY_PDS_MAIN_POWER_STATUS);
        DefMMKV.instance().remove(KEY_PDS_SSR_STATUS);
        DefMMKV.instance().remove(KEY_PDS_LAST_KNOWN_LOCATION);
    }

    /**
     * PDS功能是否开启
     */
    private static boolean isEnable() {
        // Only mode 1 counts as enabled. Mode 2 and any other value disable both saving and
        // comparing.
        return ProtocolControl.get(IProtocolConfig.PDS.class).getPDSMode() == 1;
    }

    /**
     * When PDS is disabled or GEO saving is off, the key is removed, so an old value cannot
     * suppress a report later. A null current status is passed through to save as null.
     */
    private static void saveGeo(byte id) {
        Boolean currentStatus = GeoPeoStatusManager.isGeoIn(id);
        boolean isEnable = isEnable();
        boolean isSaveGeo = ProtocolControl.get(IProtocolConfig.PDS.class).isSaveGEO();
        if (isEnable && isSaveGeo) {
            DefMMKV.instance().save(KEY_PDS_GEO_STATUS + id, currentStatus == null ? null :
                    (currentStatus ? STATUS_POSITIVE : STATUS_NEGATIVE));
        } else {
            DefMMKV.instance().remove(KEY_PDS_GEO_STATUS + id);
        }
    }

    /**
     * Follows the same save-or-remove rule as saveGeo, but for the SSR started state, and logs its
     * inputs.
     */
    private static void saveSSR() {
        Boolean currentStatus = SSRManager.getInstance().isStarted();
        boolean isEnable = isEnable();
        boolean isSaveSST = ProtocolControl.get(IProtocolConfig.PDS.class).isSaveSSR();
        LoggerUtil.f("0105", TAG, "save SSR state: "+
                "current is started="+ currentStatus +
                ", PDS is enable="+ isEnable +
                ", PDS is save SSR="+ isSaveSST);

        if (isEnable && isSaveSST) {
            DefMMKV.instance().save(KEY_PDS_SSR_STATUS, currentStatus == null ? null :
                    (currentStatus ? STATUS_POSITIVE : STATUS_NEGATIVE));
        } else {
            DefMMKV.instance().remove(KEY_PDS_SSR_STATUS);
        }
    }

    /**
     * PEO counterpart of saveGeo, gated by isSavePEO.
     */
    private static void savePeo(byte id) {
        Boolean currentStatus = GeoPeoStatusManager.isPeoIn(id);
        boolean isEnable = isEnable();
        boolean isSavePeo = ProtocolControl.get(IProtocolConfig.PDS.class).isSavePEO();
        if (isEnable && isSavePeo) {
            DefMMKV.instance().save(KEY_PDS_PEO_STATUS + id, currentStatus == null ? null :
                    (currentStatus ? STATUS_POSITIVE : STATUS_NEGATIVE));
        } else {
            DefMMKV.instance().remove(KEY_PDS_PEO_STATUS + id);
        }
    }

    /**
     * The ignition state is a plain boolean, so either "positive" or "negative" is always written
     * while saving is allowed.
     */
    private static void saveIgnition() {
        boolean isCurrent = IgnitionManager.getInstance().isIgnitionOn();
        boolean isEnable = isEnable();
        boolean isSaveIgnition = ProtocolControl.get(IProtocolConfig.PDS.class).isSaveIgnition();
        LoggerUtil.f("0105", TAG, "save ignition state: "+
                "is ignition on="+ isCurrent +
                ", PDS is enable="+ isEnable +
                ", PDS is save ignition="+ isSaveIgnition);

        if (isEnable && isSaveIgnition) {
            DefMMKV.instance().save(KEY_PDS_IGNITION_STATUS, isCurrent ? STATUS_POSITIVE : STATUS_NEGATIVE);
        } else {
            DefMMKV.instance().remove(KEY_PDS_IGNITION_STATUS);
        }
    }

    /**
     * Same pattern as saveIgnition, using the external power connection state.
     */
    private static void saveMainPowerStatus() {
        boolean isCurrent = ExternalPowerManager.getInstance().isConnected();
        boolean isEnable = isEnable();
        boolean isSaveMainPower = ProtocolControl.get(IProtocolConfig.PDS.class).isSaveMainPower();
        LoggerUtil.f("0105", TAG, "save main power state: "+
                "is connect="+ isCurrent +
                ", PDS is enable="+ isEnable +
                ", PDS is save main power="+ isSaveMainPower);
        if (isEnable && isSaveMainPower) {
            String status = isCurrent ? STATUS_POSITIVE : STATUS_NEGATIVE;
            DefMMKV.instance().save(KEY_PDS_MAIN_POWER_STATUS, status);
            LoggerUtil.f("0105", TAG, "save main power status="+ status);
        } else {
            DefMMKV.instance().remove(KEY_PDS_MAIN_POWER_STATUS);
        }
    }

    /** 保存最后位置，非强制时 3 分钟内只保存一次 */
    private static void saveLastLocation(boolean focus) {
        // A forced call bypasses the 3-minute throttle. For example, a non-forced call at 100 s
        // after the last attempt is skipped, while one at 200 s proceeds.
        if (!focus) {
            long interval = 3 * 60 * 1000;
            if (SystemClock.elapsedRealtime() - mSaveLastLocationTime <= interval) {
                return;
            }
        }

        GNSSLocation location = GNSSManager.getLastLocation();

        // Nothing is saved while PDS is off, last-position saving is off, or no fix exists yet.
        // The throttle timestamp below is still updated in those cases.
        if (isEnable() && ProtocolControl.get(IProtocolConfig.PDS.class).isSaveLastKnownPos() && location != null) {
            LoggerUtil.f("0105", TAG, "Save last location");
            try {
                DefMMKV.instance().save(KEY_PDS_LAST_KNOWN_LOCATION,GNSSInfoManager.toJson(location));
            } catch (JSONException e) {
                LoggerUtil.e("0105", TAG, "save last location error="+
                        LoggerUtil.getStackTraceString(e));
            }
        }

        // Updated after every attempt that passed the throttle, including failed or skipped
        // writes, so the 3-minute window counts attempts rather than successful saves.
        mSaveLastLocationTime = SystemClock.elapsedRealtime();
    }

    private static GNSSLocation getLastLocation() {
        if (isEnable() && ProtocolControl.get(IProtocolConfig.PDS.class).isSaveLastKnownPos()) {
            String locationStr = DefMMKV.instance().get(KEY_PDS_LAST_KNOWN_LOCATION, null);
            LoggerUtil.f("0105", TAG, "Get last location="+ locationStr);
            if (TextUtils.isEmpty(locationStr)) return null;
            try {
                GNSSLocation location = GNSSInfoManager.fromJson(locationStr);
                if (location != null) {
                    // Marks the restored fix so other code can tell it came from storage rather
                    // than from a live GNSS update.
                    location.setFromPDS(true);
                }
                return location;
            } catch (JSONException e) {
                LoggerUtil.e("0105", TAG, "Get last location error="+
                        LoggerUtil.getStackTraceString(e));
            }
        }
        return null;
    }

}
