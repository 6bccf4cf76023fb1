/*
 * Schedules a periodic device reboot from the DOG settings by storing an interval and a last
 * trigger time in the timed-task base class that runs while ignition is off. When the timer fires,
 * triggerResp rolls the schedule forward and reboots, but only if ignition is still off. When the
 * setting asks for it, a DOG report is sent on an IO worker before the reboot. A new DOG setting
 * arriving on the event bus clears and rebuilds the schedule. Ignition on cancels a report that is
 * still pending.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.AlarmStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDOG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DOG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DOGTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "DOGTask";
    private static final String KEY_DOG_LAST_TRIGGER_TIME = "KEY_DOG_LAST_TRIGGER_TIME";
    private static final String KEY_DOG_INTERVAL = "KEY_DOG_INTERVAL";

    private volatile Disposable mDisposable;
    private volatile boolean mIsTriggerDOG = false;
    private static final DOGTask instance = new DOGTask();

    public static DOGTask getInstance() {
        return instance;
    }

    private DOGTask() {
        IgnitionManager.getInstance().addListener(this, false);
        // With no stored interval, or when RebootManager says the DOG schedule must be reset, the
        // schedule is rebuilt from the current settings. Otherwise the stored schedule is kept.
        boolean isResetDOG = getInterval() == null;
        boolean isODP = RebootManager.isResetDog();
        LoggerUtil.i("0110", TAG, "Is DOG set=" + !isResetDOG + ", is ODP=" + isODP);
        if (isResetDOG || isODP) {
            execute(true);
        } else {
            execute(false);
        }

    }

    @Override
    public void onIgnitionOn() {
        // Disposing the pending report job and clearing the flag lets a later trigger start over
        // instead of being blocked by the duplicate guard in triggerResp.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        mIsTriggerDOG = false;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND, priority = 100)
    public void onEvent(AT_DOG event) {
        onDogEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND, priority = 100)
    public void onDogEvent(MessageDOG.At event) {
        // The stored interval is cleared first; execute(true) then rebuilds it if DOG is enabled,
        // and otherwise stops it again.
        stop();
        execute(true);
    }

    @Override
    protected void execute() {
        execute(false);
    }

    private void execute(boolean isChangeParam) {
        LoggerUtil.f("0110", TAG, "execute change=" + isChangeParam);
        if (ProtocolControl.get(IProtocolConfig.DOG.class).isEnable()) {
            // A plain execute with DOG enabled keeps whatever schedule is stored; only a settings
            // change or a trigger recomputes it.
            if (!isChangeParam) {
                return;
            }
            byte rebootDay = ProtocolControl.get(IProtocolConfig.DOG.class).getRebootInterval();
            Pair<Byte, Byte> rebootTime = ProtocolControl.get(IProtocolConfig.DOG.class).getRebootTime();
            Calendar calendar = Calendar.getInstance();
            // nextTime is the reboot clock time rebootDay days from today, and lastTime is the
            // same clock time today. For example, rebootDay 3 at 02:30 gives an interval of three
            // days, 259,200,000 ms (barring a daylight-saving shift). lastTime can be later than
            // now if today's 02:30 has not yet passed. With rebootDay 0 the interval is 0.
            calendar.add(Calendar.DATE, rebootDay);
            calendar.set(Calendar.HOUR_OF_DAY, rebootTime.first);
            calendar.set(Calendar.MINUTE, rebootTime.second);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long nextTime = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, -rebootDay);
            long lastTime = calendar.getTimeInMillis();
            long interval = nextTime - lastTime;
            setInterval(interval, lastTime);
            LoggerUtil.f("0110", TAG, "Reset interval. interval=" + interval +
                    ", last time=" + DateTimeUtil.getYyyyMMdd_HHmmss(lastTime) + ", next time=" + DateTimeUtil.getYyyyMMdd_HHmmss(nextTime));
        } else {
            stop();
        }
    }

    @Override
    public void stop() {
        setInterval(null);

    }

    @Override
    protected boolean isCalibrateTime() {
        return false;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void triggerResp(Object... objects) {
        // While a report-then-reboot run is in flight, a repeated timer trigger is ignored.
        if (mIsTriggerDOG) return; // 如果此时已处于触发状态，这里避免重复触发
        // The schedule is rebuilt from today first, so if ignition turns out to be on and no
        // reboot happens, the next trigger still lands one interval later.
        execute(true);
        if (ProtocolControl.get(IProtocolConfig.DOG.class).isReportBeforeReboot()) {
            LoggerUtil.f("0110", TAG, "Send DOG for result.");
            mIsTriggerDOG = true;
            // The report is sent off the caller's thread, and the flag is cleared only after
            // tryTrigger returns. While it is set, getNextTriggerTime returns 3000.
            mDisposable = RxUtil.runOnIo(
                    v -> {
                        ProtocolControl.INSTANCE.REPORT.sendDOGForResult();
                        tryTrigger();
                        mIsTriggerDOG = false;
                    }
            );
        } else {
            tryTrigger();
        }
    }

    private void tryTrigger() {
        boolean isIgnOn = IgnitionManager.getInstance().isIgnitionOn();
        LoggerUtil.f("0110", TAG, "trigger DOG, ign on=" + isIgnOn);
        // The reboot only happens with ignition off. Before it, the DOG task status is saved as 1
        // and TIME_BASED_REBOOT is recorded as the reason.
        if (!isIgnOn) {
            AlarmStateManager.getInstance().saveDogTaskStatus(1);
            RebootManager.setKeyEventCodeForPna(Reason.TIME_BASED_REBOOT);
            RebootManager.reboot(true);
        }
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Long getNextTriggerTime() {
        if (mIsTriggerDOG) {
            // While a report is pending, this returns a fixed 3000 instead of the base class's
            // computed value.
            return 3_000L;
        }
        return super.getNextTriggerTime();
    }

    @Override
    protected long getNextTriggerTimeResult(Long interval, long result) {
        // A negative remaining time, meaning the trigger is overdue, is clamped to 0.
        if (result < 0) {
            LoggerUtil.f("0903", getName(), "result < 0");
            result = 0;
        }
        return result;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_DOG_LAST_TRIGGER_TIME;
    }

    @Override
    public String getIntervalKey() {
        return KEY_DOG_INTERVAL;
    }

    /**
     * Source-retention byte codes, passed to RebootManager.setKeyEventCodeForPna to record why the
     * device rebooted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
        byte TIME_BASED_REBOOT = 1;
        byte NO_NETWORK = 4;
        byte NO_ACTIVATION = 5;
        byte SENDING_FAILURE = 6;
    }
}
