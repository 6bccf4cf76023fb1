/*
 * Schedules periodic FRI position reports and reschedules them whenever configuration, ignition or
 * corner state changes. Every path into scheduling ends in execute, which first tears down the
 * running timers with stop and then picks one branch. Reporting is disabled when the SRI report
 * mode or the FRI mode is 0, or when deep power saving is on and ignition is off. With ignition
 * off and no deep saving, the IGF interval is handed to the base class. With ignition on and FRI
 * mode 1, one Rx timer sends reports and a second one collects GNSS positions for the static
 * position count.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFFC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_BSS;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_50;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CornerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FriDistanceManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OpenGNSSOnDemandManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 定时上报 FRI 位置信息，点火关闭时按 IGF 汇报间隔上报
 */
public class FRITask extends BaseTimedWhenIgnOffTask implements
        CornerManager.CornerListener, IgnitionManager.IgnitionListener {
    /**
     * Threshold in seconds. For check intervals below this, getOpenOnDemandTime returns null, so
     * each check tick stops on-demand GNSS requests instead of opening a window.
     */
    public static final byte GNSS_ALWAYS_ON_INTERVAL = 60;

    private static final String TAG = "FRITask";
    private static final FRITask INSTANCE = new FRITask();

    private static final String KEY_FRI_INTERVAL = "KEY_FRI_INTERVAL";
    private static final String KEY_FRI_LAST_TRIGGER_TIME = "KEY_FRI_LAST_TRIGGER_TIME";
    // 定位数量
    private static byte mPositionSize = 1;

    /**
     * Cached SRI report mode. onSriEvent compares it with the current value, so execute only
     * reruns on a real change, and 0 disables reporting.
     */
    private byte mSriReportMode;

    /**
     * Timers created by execute and disposed and nulled by stop. They are volatile because event
     * handlers run on background threads.
     */
    private volatile Disposable mSendDisposable, mCheckDisposable, mIGFDisposable;

    /**
     * Cached CFG power-saving mode. Value 1 means deep saving, which suppresses reporting while
     * ignition is off.
     */
    private byte mPowerSavingMode;

    // 点火时间，点火后短时间内不再重复执行 runTask
    private long mIgnTime;

    /**
     * Caches both modes before the first event arrives, so the first SRI or CFG event only
     * reschedules if its value differs. Then registers this object for corner and ignition
     * callbacks.
     */
    private FRITask() {
        mSriReportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        mPowerSavingMode = ProtocolControl.get(IProtocolConfig.CFG.class).getPowerSavingMode();

        CornerManager.getInstance().addListener(this);
        IgnitionManager.getInstance().addListener(this, 100, false);
    }

    public static FRITask getInstance() {
        return INSTANCE;
    }

    /**
     * Each of these config events reschedules unconditionally and sends one report at once through
     * execute().
     */
    @Subscribe(priority = 90, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RecordCfg_50 at) {
        execute();
    }

    @Subscribe(priority = 90, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ProfileManager at) {
        execute();
    }

    @Subscribe(priority = 90, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageFRI.At at) {
        execute();
    }

    @Subscribe(priority = 90, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageFFC.At at) {
        execute();
    }

    /**
     * A BSS command can change the SRI report mode, so it is routed through the same
     * compare-and-reschedule check as an SRI event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_BSS bss) {
        onSriEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSriEvent(MessageSRI.At sri) {
        byte sri_mode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        if (sri_mode != mSriReportMode) {
            mSriReportMode = sri_mode;
            execute();
        }
    }

    @Subscribe(priority = 80, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCFG.At at) {
        byte powerSavingMode = ProtocolControl.get(IProtocolConfig.CFG.class).getPowerSavingMode();
        if (powerSavingMode != mPowerSavingMode) {
            mPowerSavingMode = powerSavingMode;
            execute();
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public boolean isRunTaskWhenIgnition() {
        if (!ProtocolControl.get(IProtocolConfig.PDS.class).isSaveIgnition()) {
            return !McuTaskControlManager.getInstance().isTriggerIgnEvent();
        }
        return true;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    public synchronized void execute() {
        execute(true);
    }

    /**
     * Next and last trigger times are read before stop(), which resets the interval, so they still
     * describe the schedule that was running. Each early return still calls
     * autoRequestLocationUpdates, so GNSS requests are re-evaluated after the timers are gone.
     */
    public synchronized void execute(boolean sendImmediately) {
        Long nextTriggerTime = getNextTriggerTime();
        Long lastTriggerTime = getLastTriggerTime();

        stop();

        if (mSriReportMode == 0) {
            GNSSManager.autoRequestLocationUpdates();
            LoggerUtil.f("0101", TAG, "stop report");
            return;
        }

        byte friMode = ProtocolControl.get(IProtocolConfig.FRI.class).getFRIMode();
        if (friMode == 0) {
            GNSSManager.autoRequestLocationUpdates();
            LoggerUtil.f("0101", TAG, "disable function");
            return;
        }

        LoggerUtil.f("0101", TAG, "FRI Mode=" + friMode + ", power saving mode=" + mPowerSavingMode);
        // 深度节能模式下，点火关闭时不上报
        if (mPowerSavingMode == 1) {
            if (!IgnitionManager.getInstance().isIgnitionOn()) {
                GNSSManager.autoRequestLocationUpdates();
                LoggerUtil.f("0101", TAG, "deep save, ignition off, not report");
                return;
            }
        } else {
            int igfReportInterval = ProtocolControl.get(IProtocolConfig.FRI.class).getIGFReportInterval();
            if (!IgnitionManager.getInstance().isIgnitionOn()) {
                //ignition 关闭，用IGF 汇报间隔上报
                if (igfReportInterval <= 0) {
                    LoggerUtil.f("0101", TAG, "ignition off, IGF report interval is 0, not report, power saving mode=" + mPowerSavingMode);
                    GNSSManager.autoRequestLocationUpdates();
                    return;
                }
                // The IGF interval is in seconds and becomes milliseconds, so 300 gives 300000. No
                // Rx timer is started on this path; the interval and last trigger time go to the
                // base class, and only one position is reported.
                setInterval((long) igfReportInterval * 1000, lastTriggerTime);
                if (sendImmediately) {
                    triggerResp();
                }
                mPositionSize = 1;
                GNSSManager.autoRequestLocationUpdates();
                LoggerUtil.f("0101", TAG, "report by IGF report interval=" + igfReportInterval);
                return;
            }
        }

        int sendInterval = ProtocolControl.get(IProtocolConfig.FRI.class).getSendInterval();
        // Only mode 1 starts timers. Any other nonzero mode falls through to the GNSS and
        // distance-manager calls without scheduling anything.
        if (friMode == 1) {
            LoggerUtil.f("0101", TAG, "report by send interval=" + sendInterval + "s");
            long milliseconds = (long) sendInterval * 1000;
            setInterval(milliseconds, lastTriggerTime);
            // 位置数量 = 发送间隔/检查间隔，范围 1~15
            int checkInterval = ProtocolControl.get(IProtocolConfig.FRI.class).getCheckInterval();
            if (checkInterval == 0) {
                mPositionSize = 1;
            } else {
                // Worked cases: send 300 with check 60 gives 5. Send 600 with check 30 gives 20,
                // which is above 15, so it becomes 1. Send 30 with check 60 gives 0, so it becomes
                // 1.
                int size = ProtocolControl.get(IProtocolConfig.FRI.class).getSendInterval() / checkInterval;
                if (size < 1 || size > 15) {
                    mPositionSize = 1;
                } else {
                    mPositionSize = (byte) size;
                }
            }

            // Sets the delay before the first send. It is 0 when sending immediately. Otherwise it
            // is the saved next trigger time, unless that is null or longer than the period. With
            // period 60000 and a saved 45000, the first send comes after 45 s and then every 60 s.
            if (sendImmediately) {
                //立即发送
                nextTriggerTime = 0L;
            } else {
                if (nextTriggerTime == null) {
                    nextTriggerTime = 0L;
                } else {
                    if (nextTriggerTime > milliseconds) {
                        nextTriggerTime = 0L;
                    }
                }
            }

            // Each tick of this timer sends one FRI.
            mSendDisposable = RxUtil
                    .interval(nextTriggerTime, milliseconds, TimeUnit.MILLISECONDS)
                    .subscribe(aLong -> {
                        triggerResp();
                    });
            checkPosition(sendInterval, ProtocolControl.get(IProtocolConfig.FRI.class).getCheckInterval());
        }
        GNSSManager.autoRequestLocationUpdates();
        // Reached only when the SRI and FRI modes are nonzero and ignition is on; every other
        // branch returned earlier.
        FriDistanceManager.getInstance().onConfigChanged();
    }

    /**
     * 按检查间隔定时按需开启GNSS，并记录位置
     */
    private void checkPosition(int sendInterval, int checkInterval) {
        if (checkInterval == 0) {
            if (sendInterval == 0) {
                return;
            } else {
                checkInterval = sendInterval;
            }
        }
        if (checkInterval < GNSS_ALWAYS_ON_INTERVAL) {
            LoggerUtil.f("0101", TAG, "time interval= " + checkInterval + " for update GNSS position, is < 60, gnss always on");
        }
        int finalCheckInterval = checkInterval;
        mCheckDisposable = RxUtil.interval(0, checkInterval, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    openOnDemand(finalCheckInterval);
                    // 首次不记录位置
                    if (aLong != 0) {
                        OpenGNSSOnDemandManager.addLocation(GNSSManager.getLastLocation());
                    }
                });
    }

    /**
     * For 3600 s the window is 60, so this calls start(3540, 60). Intervals under 60 s get no
     * window and any on-demand request is stopped.
     */
    private void openOnDemand(int checkInterval) {
        Integer openOnDemandTime = getOpenOnDemandTime(checkInterval);
        if (openOnDemandTime == null) {
            OpenGNSSOnDemandManager.stopRequestUpdates();
        } else {
            OpenGNSSOnDemandManager.start(checkInterval - openOnDemandTime, openOnDemandTime);
        }
    }

    // 间隔不小于60S，才开启
    public Integer getOpenOnDemandTime(int checkInterval) {
        // Tiers in seconds: above 86400 gives 90; 3600 to 86400 gives 60; 60 to 3599 gives 30;
        // below 60 gives null.
        Integer openOnDemandTime = null;
        if (checkInterval > 86400) {
            openOnDemandTime = 90;
        } else if (checkInterval >= 3600) {
            openOnDemandTime = 60;
        } else if (checkInterval >= GNSS_ALWAYS_ON_INTERVAL) {
            openOnDemandTime = 30;
        }
        return openOnDemandTime;
    }

    public static byte getPositionSize() {
        return mPositionSize;
    }

    @Override
    public String getIntervalKey() {
        return KEY_FRI_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_FRI_LAST_TRIGGER_TIME;
    }

    @Override
    public void stop() {
        setInterval(null);

        if (mSendDisposable != null) {
            mSendDisposable.dispose();
            LoggerUtil.f("0101", TAG, "stop send interval");
            mSendDisposable = null;
        }

        if (mCheckDisposable != null) {
            mCheckDisposable.dispose();
            LoggerUtil.f("0101", TAG, "stop check interval");
            mCheckDisposable = null;
        }

        if (mIGFDisposable != null) {
            mIGFDisposable.dispose();
            LoggerUtil.f("0101", TAG, "stop igf interval");
            mIGFDisposable = null;
        }
    }

    @Override
    public void setInterval(Long interval) {
        super.setInterval(interval == null ? null : (interval * 1000));
    }

    @Override
    public void triggerResp(Object... payload) {
        byte isIGNOff = 0;
        if (payload.length != 0 && (payload[0] instanceof Byte)) {
            isIGNOff = (byte) payload[0];
        }
        LoggerUtil.f("0101", TAG, "Send FRI");
        super.triggerResp(ProtocolControl.INSTANCE.REPORT.sendFRI(isIGNOff));
    }

    /**
     * Corner 转变时，会立即发送一次 FRI
     */
    @Override
    public void onCornerChanged() {
        LoggerUtil.f("0101", TAG, "Corner changed");
        // Passes flag 1, which triggerResp hands to sendFRI.
        triggerResp((byte) 1);
    }

    @Override
    public void runTask() {
        // onIgnitionOn stamps mIgnTime just before calling execute. A runTask arriving within 2.8
        // s of that is skipped, so the reschedule is not done twice. mIgnTime starts at 0, so
        // without a recent ignition the check normally passes.
        if (SystemClock.elapsedRealtime() - mIgnTime > 2800) {
            super.runTask();
        } else {
            LoggerUtil.i("0101", TAG, "Already run task.");
        }
    }

    @Override
    public void onIgnitionOn() {
        // When the profile disables re-running on ignition, the current schedule is left
        // untouched. resetTimerWhenIgnition chooses between sending at once and resuming from the
        // saved next trigger time.
        if (!ProtocolControl.get(IProtocolConfig.FRI.class).reRunWhenIgnition()) {
            LoggerUtil.i("0101", TAG, "ign on, restart by profile");
            return;
        }

        mIgnTime = SystemClock.elapsedRealtime();

        execute(ProtocolControl.get(IProtocolConfig.FRI.class).resetTimerWhenIgnition());
    }

    @Override
    public void onIgnitionOff() {
        // Mirrors onIgnitionOn without the timestamp, so runTask is never suppressed after
        // ignition off.
        if (!ProtocolControl.get(IProtocolConfig.FRI.class).reRunWhenIgnition()) {
            LoggerUtil.i("0101", TAG, "ign off, restart by profile");
            return;
        }
        execute(ProtocolControl.get(IProtocolConfig.FRI.class).resetTimerWhenIgnition());
    }


    @Override
    public String getName() {
        return TAG;
    }
}
