/*
 * Base for periodic reports driven by configuration. Subclasses supply the enable check, the
 * interval and its unit, change detection, and send, which returns the trigger time to store.
 * execute schedules an Rx interval timer while ignition is on, and with ignition off it sends one
 * report only when forced. It sends nothing when the SRI report mode is 0. Scheduling is redone on
 * ignition changes, on MessageCFG when the subclass reports a change, and when the SRI report mode
 * changes.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class CFGBaseIntervalTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    protected volatile Disposable mDisposable;
    /**
     * Makes sure the forced start for the boot state happens only once per instance.
     */
    private boolean isExecuteFromPNA = false;
    /**
     * Cached so that an SRI message reschedules only when the report mode actually changes.
     */
    private byte mReportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();

    @Override
    public void triggerResp(Object... o) {
        LoggerUtil.f("01", getName(), "Send");
        // The time that send returns is stored as the last trigger time, and the super call also
        // calls breakTask.
        super.triggerResp(send());
    }

    @Override
    public void onIgnitionOn() {
        execute();
    }

    @Override
    public void onIgnitionOff() {
        execute();
    }

    /**
     * Higher EventBus priority means this subscriber gets the event before lower-priority ones on
     * the same thread mode.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCFG.At event) {
        if (isConfigChange()) {
            execute(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageSRI.At event) {
        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        if (reportMode != mReportMode) {
            mReportMode = reportMode;
            execute(true);
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    public CFGBaseIntervalTask() {
        super();
        IgnitionManager.getInstance().addListener(this, false);
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected synchronized void execute() {
        if (SaveStateManager.getInstance().isLastStateBoot()) {
            if (!isExecuteFromPNA) {
                isExecuteFromPNA = true;
                execute(true);
                return;
            }
        }
        execute(false);
    }

    private synchronized void execute(boolean forceInit) {
        // Read before stop, because stop removes the stored interval and last trigger time.
        Long nextTriggerTime = getNextTriggerTime();
        Long lastTriggerTime = getLastTriggerTime();

        stop();

        // Report mode 0 turns off all reporting; stop has already cleared the stored values.
        if (mReportMode == 0) {
            LoggerUtil.f("01", getName(), "stop report");
            return;
        }

        if (!isEnable()) {
            return;
        }

        Pair<Integer, TimeUnit> reportInterval = getReportInterval();
        // Seconds are multiplied by 1000 and minutes by 60000; any other unit is used as
        // milliseconds. Example: 5 minutes gives 300000 ms.
        long reportIntervalMs = reportInterval.first;
        if(reportInterval.second == TimeUnit.SECONDS){
            reportIntervalMs *= 1000;
        } else if(reportInterval.second == TimeUnit.MINUTES){
            reportIntervalMs *= 60;
            reportIntervalMs *= 1000;
        }

        setInterval(reportIntervalMs, lastTriggerTime);

        // Ignition off: no timer, report once only when forced
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            // With ignition off no timer runs; a single report is sent only on a forced start.
            if (forceInit) {
                triggerResp();
            }
            return;
        }

        // The first delay is 0 when forced, when nothing is stored, or when the remaining time
        // exceeds the new interval; otherwise the stored schedule continues.
        if (forceInit) {
            nextTriggerTime = 0L;
        } else {
            if (nextTriggerTime == null) {
                nextTriggerTime = 0L;
            } else if (nextTriggerTime > reportIntervalMs) {
                nextTriggerTime = 0L;
            }
        }
        mDisposable = RxUtil.interval(nextTriggerTime, reportIntervalMs, TimeUnit.MILLISECONDS)
                .subscribe(e -> triggerResp());
    }

    @Override
    public void stop() {
        // Clears the stored values before cancelling the timer, so execute must read them before
        // calling this.
        setInterval(null);
        dispose();
    }

    private void dispose() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public abstract boolean isConfigChange();

    public abstract boolean isEnable();

    protected abstract long send();

    protected abstract Pair<Integer, TimeUnit> getReportInterval();
}
