/*
 * Stores a task's interval and last trigger time in DefMMKV under keys the subclass supplies, so a
 * schedule can resume after a restart. setInterval writes both values, triggerResp records a new
 * trigger time and calls SleepManager.breakTask, and getNextTriggerTime combines the stored values
 * with the current time to get the remaining delay. A null key turns off storage of that value.
 * Times are saved through TimestampManager when isCalibrateTime is true, which is the default;
 * otherwise they are truncated to whole seconds.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.executetask.mcu.slp.SleepManager;

public abstract class BaseTimedWhenIgnOffTask extends BaseTask {
    private static final DefMMKV DEF_MMKV = DefMMKV.instance();

    public BaseTimedWhenIgnOffTask() {
        super();
    }

    @Override
    public void setInterval(Long interval) {
        // Passing no trigger time stamps the current time, or removes the stored time when the
        // interval is null.
        setInterval(interval, null);
    }

    public void setInterval(Long interval, Long lastTriggerTimeMs) {
        // getInterval is overridden below to read the stored value, so this field is only written
        // here.
        super.setInterval(interval);

        String lastTriggerTimeKey = getLastTriggerTimeKey();
        if (lastTriggerTimeKey != null) {
            // Without an explicit time, a null interval clears the stored trigger time and any
            // other interval records the current time.
            if (lastTriggerTimeMs == null) {
                if (interval == null) {
                    DEF_MMKV.remove(lastTriggerTimeKey);
                } else {
                    if (isCalibrateTime()) {
                        TimestampManager.getInstance().saveLong(DEF_MMKV, lastTriggerTimeKey, true);
                    } else {
                        // Integer division truncates to whole seconds, for example 12345 ms
                        // becomes 12000.
                        DEF_MMKV.saveLong(lastTriggerTimeKey, System.currentTimeMillis() / 1000 * 1000);
                    }
                }
            } else {
                if (isCalibrateTime()) {
                    TimestampManager.getInstance().saveLong(DEF_MMKV, lastTriggerTimeKey, lastTriggerTimeMs, true);
                } else {
                    DEF_MMKV.saveLong(lastTriggerTimeKey, lastTriggerTimeMs / 1000 * 1000);
                }
            }
        }

        String intervalKey = getIntervalKey();
        if (intervalKey != null) {
            if (interval == null) {
                DEF_MMKV.remove(intervalKey);
            } else {
                DEF_MMKV.saveLong(intervalKey, interval);
            }
        }
    }

    @Override
    public void triggerResp(Object... o) {
        if (getLastTriggerTimeKey() == null) {
            return;
        }
        // The first argument must be a Long when present; with no arguments the current time is
        // used.
        long lastTriggerTimeMs = (o.length > 0) ? (long) o[0] : System.currentTimeMillis();

        if (isCalibrateTime()) {
            TimestampManager.getInstance().saveLong(DEF_MMKV, getLastTriggerTimeKey(), lastTriggerTimeMs, true);
        } else {
            DEF_MMKV.saveLong(getLastTriggerTimeKey(), lastTriggerTimeMs / 1000 * 1000);
        }

        // The sleep manager is told only after the trigger time has been saved.
        SleepManager.getInstance().breakTask();
    }

    public Long getLastTriggerTime() {
        // -1000 is the sentinel for "not stored", so a stored value of -1000 would also read as
        // null.
        long time = DEF_MMKV.getLong(getLastTriggerTimeKey(), -1000);
        return (time == -1000) ? null : time;
    }

    @Override
    public Long getInterval() {
        String intervalKey = getIntervalKey();
        if (intervalKey == null) {
            return null;
        }
        long interval = DEF_MMKV.getLong(intervalKey, -1000);
        return (interval == -1000) ? null : interval;
    }

    public Long getNextTriggerTime() {
        Long interval = getInterval();
        Long lastTriggerTime = getLastTriggerTime();
        if (interval != null && lastTriggerTime != null) {
            long nowTime = System.currentTimeMillis();
            // Example: interval 60000 with the last trigger 45000 ms ago gives 15000 ms left.
            long result = interval + lastTriggerTime - nowTime;
            LoggerUtil.f("0903", getName(), "result=" + result + ", interval="
                    + interval + ", last=" + DateTimeUtil.getYyyyMMdd_HHmmss(lastTriggerTime));
            return getNextTriggerTimeResult(interval, result);
        }
        return null;
    }

    protected long getNextTriggerTimeResult(Long interval, long result) {
        // An overdue trigger (negative result) fires at once. A result at least 3 s beyond the
        // interval means the stored time lies in the future, for example interval 60000 with the
        // last trigger 5000 ms ahead gives 65000, which is at least 63000, so the result is reset
        // to 0.
        if (result < 0) {
            LoggerUtil.f("0903", getName(), "result < 0");
            result = 0;
        } else if (result >= interval + 3000) {
            LoggerUtil.f("0903", getName(), "result > interval + 3000");
            result = 0;
        }
        return result;
    }

    public abstract String getLastTriggerTimeKey();

    public abstract String getIntervalKey();

    public boolean isRunTaskWhenIgnition() {
        return true;
    }

    /**
     * True routes saving through TimestampManager; false stores the raw time truncated to seconds.
     */
    protected boolean isCalibrateTime() {
        return true;
    }

    public abstract String getName();
}
