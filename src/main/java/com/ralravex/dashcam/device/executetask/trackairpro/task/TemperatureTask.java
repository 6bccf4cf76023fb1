/*
 * Reads the device temperature on a repeating exact-alarm schedule while the AT_ITMP setting is
 * on, and reports low or high alarms and the return to normal as ITMP messages with event code 1,
 * 2 or 0. execute() resets all state through stop() and starts checkInterval(), which reschedules
 * itself. Each check runs readTemp(), compares the value with the AT_ITMP limits, and goes to
 * backToNormal() or checkAlarmValidity(), then alarm() and triggerResp(). While an alarm stands,
 * an Rx interval repeats the report only when ignition is on; ignition callbacks pause and resume
 * it, and setInterval() records the repeat period for the no-argument triggerResp path.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.task;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTimedWhenIgnOffTask;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_ITMP;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_79;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.systemapi.TemperatureImpression;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemperatureTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    public static final TemperatureTask INSTANCE = new TemperatureTask();
    private static final String TAG = "TemperatureTask";
    private static final String KEY_TEMPERATURE_INTERVAL = "KEY_TEMPERATURE_INTERVAL";
    private static final String KEY_TEMPERATURE_LAST_TRIGGER_TIME = "KEY_TEMPERATURE_LAST_TRIGGER_TIME";
    private static final String KEY_START_CHECK_INTERVAL_TIME = "KEY_TEMPERATURE_START_CHECK_INTERVAL_TIME";
    private static final int CHECK_INTERVAL_REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);
    private static final int ALARM_VALIDITY_REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);
    private final ConcurrentLinkedQueue<Double> mTempQueue = new ConcurrentLinkedQueue<>();
    /**
     * Last accepted reading as (value, System.currentTimeMillis()); stays null until the first
     * accepted reading.
     */
    private volatile Pair<Double, Long> mCatchTemp;
    private Disposable mDisposable;
    /**
     * Pending confirmation delay: null none, true low, false high.
     */
    private volatile Boolean mIsCheckingAlarmValidity = null;
    /**
     * Current alarm state, used as the event code source: null normal, true low, false high.
     */
    private volatile Boolean mLastAlarm = null;
    private boolean mIsNeedIntervalWhenIgn = false;

    private TemperatureTask() {
        EventBus.getDefault().register(this);
        IgnitionManager.getInstance().addListener(this, false);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_ITMP atItmp) {
        // A change to any of parameters 2 to 7 drops the saved check start time, so
        // checkInterval() takes its immediate-check branch on re-execution.
        if (atItmp.isParamsChanged(2, 3, 4, 5, 6, 7)) {
            LoggerUtil.i("0F04", TAG, "reset by AT_ITMP");
            DefMMKV.instance().remove(KEY_START_CHECK_INTERVAL_TIME);
            execute();
        }
    }

    @Override
    public String getIntervalKey() {
        return KEY_TEMPERATURE_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_TEMPERATURE_LAST_TRIGGER_TIME;
    }

    @Override
    protected void refreshParameter() {

    }

    public Pair<Double, Long> getTemp() {
        return mCatchTemp;
    }

    private Pair<Double, Long> readTemp() {
        int readTemp = TemperatureImpression.queryTemperature();
        // A raw value of 255 is treated as no reading, and the previous accepted pair (possibly
        // null) is returned.
        if (readTemp == 255) {
            LoggerUtil.i("0F04", TAG, "invalid temperature");
            return mCatchTemp;
        }
        double avgTemp = 0;
        for (Double tempVal : mTempQueue) {
            avgTemp += tempVal;
        }
        // With an empty queue this is 0/0, giving NaN, so the spike test below is false and the
        // first reading is always accepted.
        avgTemp = avgTemp / mTempQueue.size();
        // Spike filter: with an average of 20, a reading of 41 (above 40) is rejected, but 40 is
        // accepted.
        if (avgTemp > 0 && readTemp > avgTemp * 2) {
            LoggerUtil.i("0F04", TAG, "invalid temperature=" + readTemp);
            // The reading still feeds the average so a lasting change is accepted later.
            mTempQueue.offer((double) readTemp);
            return mCatchTemp;
        }
        // Trims to the newest 10 before adding, so after an accepted reading the queue holds at
        // most 11 values; for example, 12 entries lose 2, then the new one makes 11.
        if (mTempQueue.size() > 10) {
            for (int i = mTempQueue.size() - 10; i > 0; i--) {
                mTempQueue.poll();
            }
        }
        mTempQueue.offer((double) readTemp);
        mCatchTemp = new Pair<>((double) readTemp, System.currentTimeMillis());
        return mCatchTemp;
    }

    //----------------------- IgnitionListener -----------------------
    @Override
    public void onIgnitionOn() {
        //resume the periodic reports that were stopped at ign off
        if (mIsNeedIntervalWhenIgn) {
            mIsNeedIntervalWhenIgn = false;
            dispose();
            // The first delay comes from the base class's next trigger time, so repeats stay on
            // the same schedule as before ignition off.
            Long firstInterval = getNextTriggerTime();
            Long interval = getInterval();
            if (firstInterval != null && interval != null) {
                LoggerUtil.i("0F04", TAG, "interval because ign on");
                mDisposable = RxUtil.interval(firstInterval, interval, TimeUnit.MILLISECONDS)
                        .subscribe(aLong -> triggerResp(mLastAlarm));
            }
        }
    }

    @Override
    public void onIgnitionOff() {
        //if disposable is not null, periodic reports are running; stop them and resume on ign on
        if (mDisposable != null) {
            mIsNeedIntervalWhenIgn = true;
            LoggerUtil.i("0F04", TAG, "dispose because ign off");
            dispose();
        } else {
            mIsNeedIntervalWhenIgn = false;
        }
    }

    //----------------------- end -----------------------

    @Override
    protected void execute() {
        if (!ProtocolControl.INSTANCE.isTrackAirPro()) {
            return;
        }
        // Clearing state first means a temperature that is still out of range raises a fresh alarm
        // after re-execution.
        stop();
        if (AT_ITMP.isEnable()) {
            checkInterval();
        } else {
            mCatchTemp = null;
            mTempQueue.clear();
            DefMMKV.instance().remove(KEY_START_CHECK_INTERVAL_TIME);
        }
    }

    private void checkInterval() {
        int checkInterval = NumberUtils.parseInt(AT_ITMP.getCheckIntervalStr());
        // Zero, negative or unparsable intervals stop the polling; no alarm is set, so nothing
        // runs again until the next execute().
        if (checkInterval < 1) {
            LoggerUtil.i("0F04", TAG, "check interval=" + checkInterval);
            DefMMKV.instance().remove(KEY_START_CHECK_INTERVAL_TIME);
            return;
        }
        long interval = checkInterval * 1000L;
        // The saved start time lets the schedule carry over across restarts. With a 60 s interval,
        // a start 20 s ago gives a 40 s wait; 62 s ago exceeds 60 s by 2000 ms, more than 1500, so
        // the check runs now and the next is 60 s out; 61 s ago skips the immediate check and
        // waits 60 s.
        long startTimeMills = DefMMKV.instance().getLong(KEY_START_CHECK_INTERVAL_TIME, -1L);
        if (startTimeMills != -1L) {
            long realInterval = System.currentTimeMillis() - startTimeMills;
            if (realInterval >= interval) {
                if (realInterval - interval > 1500L) {
                    LoggerUtil.i("0F04", TAG, "check temp right now");
                    checkTempRightNow();
                }
            } else {
                interval -= realInterval;
            }
        } else {
            LoggerUtil.i("0F04", TAG, "check temp right now");
            checkTempRightNow();
        }
        long triggerTimeMills = System.currentTimeMillis() + interval;
        AlarmManagerControl.setExact(TAG, CHECK_INTERVAL_REQUEST_CODE, triggerTimeMills, code -> {
            // The callback saves a new start time before rescheduling, so the nested
            // checkInterval() sees an elapsed time near zero and waits almost the full interval.
            checkTempRightNow();
            checkInterval();
        });
    }

    private void checkTempRightNow() {
        TimestampManager.getInstance().saveLong(DefMMKV.instance(), KEY_START_CHECK_INTERVAL_TIME);
        checkTemp();
    }

    private void checkTemp() {
        Pair<Double, Long> temp = readTemp();
        if (temp == null) {
            LoggerUtil.i("0F04", TAG, "temp is null");
            return;
        }
        LoggerUtil.i("0F04", TAG, "temp=" + temp);
        byte lowTemperature = AT_ITMP.getLowTemperature();
        byte highTemperature = AT_ITMP.getHighTemperature();
        // Comparisons are strict, so a reading equal to either limit counts as normal.
        if (temp.first < lowTemperature) {
            checkAlarmValidity(true);
        } else if (temp.first > highTemperature) {
            checkAlarmValidity(false);
        } else {
            backToNormal();
        }
    }

    private void backToNormal() {
        // Any pending confirmation is dropped, even when no alarm was active.
        mIsCheckingAlarmValidity = null;
        AlarmManagerControl.cancel(ALARM_VALIDITY_REQUEST_CODE);
        if (mLastAlarm == null) {
            LoggerUtil.i("0F04", TAG, "already normal");
            return;
        }
        setInterval(null);
        dispose();
        // The cast makes this a one-element array holding null, so it is treated as a state to
        // cache; an uncast null would be passed as the array itself.
        triggerResp((Boolean) null);
    }

    private void checkAlarmValidity(boolean isLowTemp) {
        // Returns when a confirmation in the same direction is already pending; a reading in the
        // opposite direction falls through and replaces it.
        if (mIsCheckingAlarmValidity != null
                && (isLowTemp && mIsCheckingAlarmValidity
                || !isLowTemp && !mIsCheckingAlarmValidity)) {
            LoggerUtil.i("0F04", TAG, "checking " + (isLowTemp ? "low" : "high") + " temp");
            return;
        }
        // While any alarm stands, no new alarm is raised until a normal reading clears it in
        // backToNormal().
        if (mLastAlarm != null) {
            LoggerUtil.i("0F04", TAG, "last alarm=" + mLastAlarm);
            return;
        }
        mIsCheckingAlarmValidity = isLowTemp;
        int alarmValidity = AT_ITMP.getAlarmValidity();
        // A validity of zero or less alarms at once without a confirmation delay.
        if (alarmValidity <= 0) {
            alarm(isLowTemp);
            return;
        }
        AlarmManagerControl.cancel(ALARM_VALIDITY_REQUEST_CODE);
        // The validity is in seconds; 30 gives a recheck 30000 ms later.
        long triggerTime = System.currentTimeMillis() + (alarmValidity * 1000L);
        AlarmManagerControl.setExact(TAG, ALARM_VALIDITY_REQUEST_CODE, triggerTime, code -> {
                    // The recheck ends the pending confirmation, whatever it reads.
                    mIsCheckingAlarmValidity = null;
                    Pair<Double, Long> temp = readTemp();
                    if (temp == null) {
                        LoggerUtil.i("0F04", TAG, "temp is null");
                        return;
                    }
                    LoggerUtil.i("0F04", TAG, "recheck temp=" + temp);
                    if (isLowTemp) {
                        byte lowTemperature = AT_ITMP.getLowTemperature();
                        // If the recheck is back within limits, nothing is sent, and a later
                        // out-of-range check starts a new confirmation.
                        if (temp.first < lowTemperature) {
                            alarm(true);
                        }
                    } else {
                        byte highTemperature = AT_ITMP.getHighTemperature();
                        if (temp.first > highTemperature) {
                            alarm(false);
                        }
                    }
                }
        );
    }

    private void alarm(boolean isLowTemp) {
        mIsCheckingAlarmValidity = null;
        triggerResp(isLowTemp);
        // The repeat period is used as milliseconds by the Rx interval below.
        long interval = AT_ITMP.getAlarmInterval();
        boolean isIgnOn = IgnitionManager.getInstance().isIgnitionOn();
        LoggerUtil.i("0F04", TAG, "alarm interval=" + interval + ", ign=" + isIgnOn);
        if (interval > 0) {
            setInterval(interval);
            // With ignition off, only the period is stored and the no-argument triggerResp path
            // does the repeating.
            if (!isIgnOn) {
                return;
            }
            dispose();
            // The first repeat comes one full period after the report just sent.
            mDisposable = RxUtil.interval(interval, interval, TimeUnit.MILLISECONDS)
                    .subscribe(aLong -> triggerResp(mLastAlarm));
        } else {
            setInterval(null);
        }
    }

    @Override
    public void stop() {
        mIsNeedIntervalWhenIgn = false;
        mLastAlarm = null;
        mIsCheckingAlarmValidity = null;
        setInterval(null);
        dispose();
        AlarmManagerControl.cancel(ALARM_VALIDITY_REQUEST_CODE);
        AlarmManagerControl.cancel(CHECK_INTERVAL_REQUEST_CODE);
    }

    private void dispose() {
        // A local copy is read once, so the null check and dispose() use the same reference.
        Disposable disposable = mDisposable;
        if (disposable != null) {
            disposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * @param params: params instanceof Boolean/null , means cache and report this param
     *                params.length == 0, means reported by BaseTimedWhenIgnOffTask, check if need report ITMP
     */
    @Override
    public void triggerResp(Object... params) {
        int event;
        if (params.length != 0) {
            mLastAlarm = (Boolean) params[0];
        } else {
            // A no-argument call sends only while an alarm stands with repeats enabled; otherwise
            // the stored period is cleared so the base class stops asking.
            if (getInterval() == null || !AT_ITMP.isEnable() || AT_ITMP.getAlarmInterval() <= 0 || mLastAlarm == null) {
                setInterval(null);
                LoggerUtil.i("0201", TAG, "ign off, no task, not send ITMP");
                return;
            }
        }
        // Event code: 0 normal, 1 low, 2 high.
        if (mLastAlarm == null) {
            event = 0;
        } else if (mLastAlarm) {
            event = 1;
        } else {
            event = 2;
        }
        BaseBinMessage itmp = TrackAirProFactory.getReport(RecordCfg_79.class, event);
        // The report's generated timestamp is handed to the base class before the message is sent.
        super.triggerResp(itmp.generateDateTimeMillis());
        itmp.send();
        LoggerUtil.i("0201", TAG, "Send ITMP, eventCode=" + event);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
