/*
 * Counts how long the ignition has been on, in milliseconds, when HMC is enabled in
 * ProtocolControl. The total is split into mLastTotalHourMeterCount, the saved sum of finished
 * sessions, and the running session, measured from mIgnitionOnMillis with elapsedRealtime.
 * IgnitionManager events open and close sessions, an RTO reset sets the configured initial value,
 * and SaveStateManager requests persist a snapshot. Callers read the total or the current session
 * as HHHHH:MM:SS text, as seconds, or as an hour/minute/second triple capped at MAX_HOUR.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public final class HourMeterCountManager {

    private static final String TAG = "HourMeterCountManager";

    /**
     * Elapsed-realtime start of the current ignition session, or null when no session is running;
     * getCur returns 0 in that case.
     */
    private static volatile Long mIgnitionOnMillis;

    /**
     * Sum of finished sessions plus any reset value. The running session is added to it only when
     * a triggering ignition-off closes the session.
     */
    private static long mLastTotalHourMeterCount;

    private static final String KEY_TOTAL_HOUR_METER_COUNT = "KEY_TOTAL_HOUR_METER_COUNT";

    static {
        if (ProtocolControl.get(IProtocolConfig.HMC.class).isEnable()) {
            mLastTotalHourMeterCount =
                    DefMMKV.instance().getLong(KEY_TOTAL_HOUR_METER_COUNT, 0);
        } else {
            mLastTotalHourMeterCount = 0;
        }
    }

    private static final IgnitionManager.IgnitionListener IGNITION_LISTENER =
            new IgnitionManager.IgnitionListener() {
        @Override
        public void onIgnitionChangedBeforeEventReport(boolean isOn, boolean isTriggerEvent) {
            if (isOn) {
                LoggerUtil.i("010F", TAG, "Ignition on, start HMC, total="
                        + getHourMeterCount(mLastTotalHourMeterCount, 5));
                mIgnitionOnMillis = SystemClock.elapsedRealtime();
            } else {
                // An ignition-off without isTriggerEvent is ignored, so the session clock keeps
                // running and its time is counted later.
                if (!isTriggerEvent) {
                    return;
                }
                // The session is added to the total before mIgnitionOnMillis is cleared, because
                // getCur returns 0 once it is null.
                saveTotalHourMeterCount(getCur());
                mIgnitionOnMillis = null;
                LoggerUtil.i("010F", TAG, "Ignition off, stop HMC, total="
                        + getHourMeterCount(mLastTotalHourMeterCount, 5));
            }
        }
    };

    private static final MessageRTO.OnResetListener ON_RESET_LISTENER = resetType -> HourMeterCountManager.resetHourMeterCount();

    /**
     * A save request only persists the running total through calcTotalHourMeterCount; the
     * in-memory base is not changed.
     */
    private static final SaveStateManager.SaveStateListener SAVE_STATE_LISTENER = type -> calcTotalHourMeterCount();

    public static final int MAX_HOUR = 99999;

    private HourMeterCountManager() {
    }

    public static void init() {
        MessageRTO.At.addResetListener(ON_RESET_LISTENER);
        if (ProtocolControl.get(IProtocolConfig.HMC.class).isEnable()) {
            LoggerUtil.i("010F", TAG,"HMC enable, count=" +
                    getHourMeterCount(mLastTotalHourMeterCount, 5));
            // When the ignition is already on at init, the session starts counting from now.
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                mIgnitionOnMillis = SystemClock.elapsedRealtime();
            }
            IgnitionManager.getInstance().addListener(IGNITION_LISTENER);
            SaveStateManager.getInstance().addListener(SAVE_STATE_LISTENER);
        } else {
            LoggerUtil.i("010F", TAG,"HMC disable");
            // When disabled, both ignition and save listeners are removed, so a later init stops
            // counting; the reset listener is added in both branches.
            IgnitionManager.getInstance().removeListener(IGNITION_LISTENER);
            SaveStateManager.getInstance().removeListener(SAVE_STATE_LISTENER);
        }
    }

    private static void saveTotalHourMeterCount(long cur) {
        if (ProtocolControl.get(IProtocolConfig.HMC.class).isEnable()) {
            mLastTotalHourMeterCount = mLastTotalHourMeterCount + cur;
            LoggerUtil.i("010F", TAG,"save=" +
                    getHourMeterCount(mLastTotalHourMeterCount, 5));
            DefMMKV.instance().saveLong(KEY_TOTAL_HOUR_METER_COUNT, mLastTotalHourMeterCount);
        }
    }

    public static void resetHourMeterCount() {
        // The running session restarts at the reset moment, so time before the reset is dropped
        // rather than added to the new base.
        if (IgnitionManager.getInstance().isIgnitionOn()) {
            mIgnitionOnMillis = SystemClock.elapsedRealtime();
        }
        mLastTotalHourMeterCount = ProtocolControl.get(IProtocolConfig.HMC.class)
                .getInitHourMeterCountMillis();
        LoggerUtil.i("010F", TAG, "reset=" +
                getHourMeterCount(mLastTotalHourMeterCount, 5));
        DefMMKV.instance().saveLong(KEY_TOTAL_HOUR_METER_COUNT, mLastTotalHourMeterCount);
        // Re-runs init, which re-reads the HMC enable flag and adds or removes the listeners to
        // match.
        init();
    }

    public static String getTotalHourMeterCount() {
        Long millis = calcTotalHourMeterCount();
        return millis == null ? null : getHourMeterCount(millis, 5);
    }

    public static long getTotalHourMeterCountInSecond() {
        Long millis = calcTotalHourMeterCount();
        // Returns 0 rather than null when HMC is disabled.
        return millis == null ? 0 : millis / 1000;
    }

    public static Triple<Integer, Byte, Byte> getTotalHourMeterCountValue() {
        Long millis = calcTotalHourMeterCount();
        return millis == null ? null : millisToHMS(millis);
    }

    public static Triple<Integer, Byte, Byte> getCurHourMeterCountValue() {
        if (!ProtocolControl.get(IProtocolConfig.HMC.class).isEnable()) {
            return null;
        }
        // Only the running session is returned. With the ignition off it is 0, even if a session
        // start is still recorded.
        return millisToHMS(IgnitionManager.getInstance().isIgnitionOn() ? getCur() : 0);
    }

    private static Long calcTotalHourMeterCount() {
        if (!ProtocolControl.get(IProtocolConfig.HMC.class).isEnable()) {
            return null;
        }
        long totalCount = mLastTotalHourMeterCount;
        LoggerUtil.i("010F", TAG, "Current total count=" + getHourMeterCount(totalCount, 5));
        // With the ignition on, the snapshot including the running session is written to storage.
        // mLastTotalHourMeterCount keeps only finished sessions, so the session is not counted
        // twice when it later ends.
        if (IgnitionManager.getInstance().isIgnitionOn()) {
            totalCount += getCur();
            LoggerUtil.i("010F", TAG, "Last total count=" + getHourMeterCount(totalCount, 5));
            // 保存总时长
            DefMMKV.instance().saveLong(KEY_TOTAL_HOUR_METER_COUNT, totalCount);
        }
        return totalCount;
    }

    public static long getCur() {
        if (mIgnitionOnMillis == null) {
            return 0;
        }
        return SystemClock.elapsedRealtime() - mIgnitionOnMillis;
    }

    private static String getHourMeterCount(long millis, int hourLen) {
        Triple<Integer, Byte, Byte> hms = millisToHMS(millis);
        // Joins the fields with colons. The hour is given width hourLen (5 at every call here),
        // and the minutes and seconds width 2.
        return NumberUtils.strWithPrefixZero(String.valueOf(hms.first), hourLen) + ":"
                + NumberUtils.strWithPrefixZero(String.valueOf(hms.second), 2) + ":"
                + NumberUtils.strWithPrefixZero(String.valueOf(hms.third), 2);
    }

    /**
     * Splits off whole hours, then the remaining minutes and seconds. For example, 3,723,000 ms
     * gives 1 h; the 123,000 ms left gives 2 min; and 3,723,000 mod 60,000 = 3,000 gives 3 s, so
     * the result is (1, 2, 3). From 99999 hours upward the result is pinned to (99999, 0, 0).
     */
    private static Triple<Integer, Byte, Byte> millisToHMS(long millis) {
        // 毫秒转化时分秒
        int hour = (int) (millis / (1000 * 60 * 60));
        int minute = (int) (millis % (1000 * 60 * 60) / (1000 * 60));
        int second = (int) (millis % (1000 * 60) / 1000);
        if (hour >= HourMeterCountManager.MAX_HOUR) {
            LoggerUtil.i("010F", TAG, "hours > 99999");
            return new Triple<>(HourMeterCountManager.MAX_HOUR, (byte) 0, (byte) 0);
        }
        return new Triple<>(hour, (byte) minute, (byte) second);
    }
}
