/*
 * Sends CAN report responses on a schedule. The singleton listens for ignition changes and for
 * MessageCAN events. execute reads the CAN configuration, picks the ignition-on or ignition-off
 * interval in seconds, stores it, and then either runs an Rx interval timer (ignition on) or sends
 * one report only when forced (ignition off). isTriggerByIgn marks a report caused by an ignition
 * change. Such a report is sent with reportType "2" only when additional events are enabled;
 * otherwise only its time is recorded. Shared state is guarded by the instance lock.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCAN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CANReportTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "CANReportTask";
    private static final CANReportTask instance = new CANReportTask();
    private static final String KEY_INTERVAL = "KEY_CANBUS_REPORT_INTERVAL";
    private static final String KEY_LAST_TRIGGER_TIME = "KEY_CANBUS_REPORT_LAST_TRIGGER_TIME";
    private Disposable mDisposable;
    /**
     * Set on an ignition change and consumed by the next execute run, which hands it to the report
     * that run triggers.
     */
    private boolean isTriggerByIgn = false;

    public static CANReportTask getInstance() {
        return instance;
    }

    private CANReportTask() {
        IgnitionManager.getInstance().addListener(this, false);
    }

    @Override
    public synchronized void triggerResp(Object... objects) {
        RespCAN resp = TrackAirMessageFactory.getResp("CAN");
        // The response's timestamp becomes the stored last trigger time, whether the report is
        // sent or skipped.
        long timestamp = resp.generateDateTime();
        if (isTriggerByIgn) {
            isTriggerByIgn = false;
            // An ignition-caused report without additional events sends nothing but still records
            // the time, so the schedule counts from now.
            if (!ProtocolControl.get(IProtocolConfig.CAN.class).isAdditionalEvent()) {
                super.triggerResp(timestamp);
                return;
            } else {
                resp.reportType = "2";
            }
        }
        resp.send();
        super.triggerResp(timestamp);
    }

    @Override
    public void onIgnitionOn() {
        synchronized (this) {
            // The flag is set under the lock before the forced restart so that execute picks it
            // up.
            isTriggerByIgn = true;
            execute(true);
        }
    }

    @Override
    public void onIgnitionOff() {
        synchronized (this) {
            isTriggerByIgn = true;
            execute(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCAN e) {
        if (e.isParamChanged()) {
            execute(true);
        }
    }

    @Override
    protected synchronized void execute() {
        // Forces an immediate start when SaveStateManager reports the last state as boot.
        execute(SaveStateManager.getInstance().isLastStateBoot());
    }

    public synchronized void execute(boolean forceInit) {
        // Read before stop, because stop calls setInterval(null), which removes both stored
        // values.
        Long nextTriggerTime = getNextTriggerTime();
        Long lastTriggerTime = getLastTriggerTime();
        // Captured and cleared so the flag applies only to the first report of this run; the early
        // returns drop it.
        final boolean triggeredByIgn = isTriggerByIgn;
        isTriggerByIgn = false;

        stop();
        IProtocolConfig.CAN config = ProtocolControl.get(IProtocolConfig.CAN.class);
        if (!config.isEnable()) {
            return;
        }
        int reportInterval = config.getReportInterval();
        int reportIntervalIGF = config.getReportIntervalIGF();
        long reportIntervalMs;
        if (IgnitionManager.getInstance().isIgnitionOn()) {
            // An interval of 0 or less turns reporting off, and the stored values stay cleared by
            // stop.
            if (reportInterval <= 0) {
                return;
            }
            reportIntervalMs = reportInterval;
        } else {
            if (reportIntervalIGF <= 0) {
                return;
            }
            reportIntervalMs = reportIntervalIGF;
        }
        reportIntervalMs *= 1000;

        LoggerUtil.i("0113", TAG, "execute: interval=" + reportIntervalMs);

        // Writes back the earlier last trigger time so the schedule continues from it; when there
        // is none, the current time is stamped.
        setInterval(reportIntervalMs, lastTriggerTime);

        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            if (forceInit) {
                // Restored just before this single report because it was cleared above.
                isTriggerByIgn = triggeredByIgn;
                triggerResp();
            }
            return;
        }

        // The first delay is 0 when forced, when nothing is stored, or when the remaining time
        // exceeds the current interval. For example, 45 s left after the interval shrinks to 30 s
        // fires at once.
        if (forceInit) {
            nextTriggerTime = 0L;
        } else {
            if (nextTriggerTime == null) {
                nextTriggerTime = 0L;
            } else if (nextTriggerTime > reportIntervalMs) {
                nextTriggerTime = 0L;
            }
        }
        // A one-element array holds a flag the lambda can change, so only the first tick carries
        // the ignition flag.
        final boolean[] firstTick = {true};
        mDisposable = RxUtil.interval(nextTriggerTime, reportIntervalMs, TimeUnit.MILLISECONDS)
                .subscribe(e -> {
                    LoggerUtil.i("0113", TAG, "Send CAN");
                    // Ticks take the instance lock so they cannot interleave with ignition
                    // callbacks that set the flag.
                    synchronized (CANReportTask.this) {
                        isTriggerByIgn = firstTick[0] && triggeredByIgn;
                        firstTick[0] = false;
                        triggerResp();
                    }
                });
    }

    @Override
    public void stop() {
        // Clears the stored interval and last trigger time, then cancels the timer.
        setInterval(null);
        dispose();
    }

    private void dispose() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public String getIntervalKey() {
        return KEY_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_LAST_TRIGGER_TIME;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
