/*
 * Schedules and runs update checks as a singleton, using either QMS or TrackAir UPC settings. A
 * flag in DefMMKV records which kind of command came last: QmsUPC stores true, MessageUPC and
 * AT_UPC store false. That flag picks the IMessageUPC instance through ProtocolControl. execute
 * clears the timer, refuses while an update is in progress, and cancels backend-server updates. In
 * mode 1 with a nonzero interval (in hours) it schedules triggerResp while ignition is on.
 * triggerResp starts an update only when the ignition state and backup battery allow it; otherwise
 * it may send a refusal report.
 */
package com.ralravex.dashcam.device.executetask.qms.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPC;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTimedWhenIgnOffTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_UPC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UPCTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "UPCTask";
    private static final String KEY_UPC_INTERVAL = "KEY_UPC_INTERVAL";
    private static final String KEY_UPC_LAST_TRIGGER_TIME = "KEY_UPC_LAST_TRIGGER_TIME";

    /**
     * Read by execute, triggerResp and isAllowUpdate to choose which UPC settings apply.
     */
    private static final String KEY_IS_QMS_UPC_RUNNING = "KEY_IS_QMS_UPC_RUNNING";

    private Disposable mDisposable;

    private UPCTask() {
        IgnitionManager.getInstance().addListener(this, false);
    }

    public static UPCTask getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * lastUpdateSubCode is set to 0xF0 when an update is already running and to 0x12 on an
     * ignition-on refusal, each time just before UpdateCfgManager.send(102).
     */
    public Byte lastUpdateCode = null;
    public Byte lastUpdateSubCode = null;

    @Override
    public void onIgnitionOn() {
        // Ignition changes reschedule without running an update at once.
        execute(false);
    }

    @Override
    public void onIgnitionOff() {
        execute(false);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(QmsUPC.At upc) {
        DefMMKV.instance().save(KEY_IS_QMS_UPC_RUNNING, true);
        execute(true);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpcEvent(MessageUPC.At upc) {
        DefMMKV.instance().save(KEY_IS_QMS_UPC_RUNNING, false);
        execute(true);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_UPC atUpc) {
        // Handled like MessageUPC: the flag is set to false and the task runs at once; onUpcEvent
        // does not use its argument.
        onUpcEvent(null);
    }

    @Override
    synchronized protected void execute() {
        execute(false);
    }

    synchronized protected void execute(boolean executeNow) {
        // Both times are read before stop() resets the stored interval.
        Long nowTriggerTime = getNextTriggerTime();
        Long lastTriggerTime = getLastTriggerTime();
        stop();

        boolean isQmsUpc = DefMMKV.instance().get(KEY_IS_QMS_UPC_RUNNING, (false));
        IMessageUPC upc = ProtocolControl.get(IProtocolConfig.UPC.class).getInstance(isQmsUpc);
        UpdateCfgManager.setUpc(upc);
        // An update in progress blocks rescheduling unless the active settings allow operating
        // during it; a 102 report is sent with sub code 0xF0, and the timer stays stopped.
        if (UpdateCfgManager.isUpdating() && !upc.isAllowOperateIsInProgress()) {
            LoggerUtil.f("04", TAG, "updating");
            getInstance().lastUpdateSubCode = (byte) 0XF0;
            UpdateCfgManager.send((short) 102);
            return;
        }
        //取消后端服务器产生的更新
        UpdateCfgManager.cancelUpdateByBackendServer();

        // The interval is given in hours, so 6 becomes 21,600,000 ms.
        long interval = upc.getUpdateInterval() * 60 * 60 * 1000L;

        // Any mode other than 1 leaves the task disabled with no timer.
        if (upc.getMode() == 1) {
            if (executeNow) {
                //执行
                triggerResp();
            }

            if (interval != 0) {
                setInterval(interval, lastTriggerTime);
                LoggerUtil.i("04", TAG, "Start regularly update, initial delay is " + nowTriggerTime + "ms, period is " + interval + "ms");

                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                    //点火关闭，不启动任务
                    return;
                }

                // The immediate run already happened above, so the first timed run waits a full
                // interval. A stored delay longer than the interval starts at once; otherwise the
                // stored delay is used, so 2 hours left of a 6-hour interval fires after 2 hours.
                if (executeNow) {
                    nowTriggerTime = interval;
                } else if (nowTriggerTime == null) {
                    //第一次启动呢
                    nowTriggerTime = interval;
                } else if (nowTriggerTime > interval) {
                    nowTriggerTime = 0L;
                }


                mDisposable = RxUtil.interval(nowTriggerTime, interval, TimeUnit.MILLISECONDS)
                        .subscribe(aLong -> {
                            LoggerUtil.i("04", TAG, "Regularly update time up, save last update time.");
                            triggerResp();
                        });
            } else {
                LoggerUtil.i("04", TAG, "Update interval is 0");
            }
        } else {
            LoggerUtil.i("04", TAG, "Disable function");
        }
    }

    @Override
    public void stop() {
        setInterval(null);
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public void triggerResp(Object... args) {
        // The base class's triggerResp runs first with the same arguments, and the update decision
        // comes after it.
        super.triggerResp(args);
        if (isAllowUpdate()) {
            // Low backup battery cancels through cancelUpdateByBatteryLow instead of starting the
            // update.
            if (!BackupBatteryManager.getInstance().isBatterySufficient()) {
                UpdateCfgManager.cancelUpdateByBatteryLow();
                return;
            }
            RxUtil.runOnIo(o -> UpdateCfgManager.update());
        } else {

            boolean isQmsUpc = DefMMKV.instance().get(KEY_IS_QMS_UPC_RUNNING, (false));
            IMessageUPC upc = ProtocolControl.get(IProtocolConfig.UPC.class).getInstance(isQmsUpc);

            // A refusal report is sent only with ignition on, when the settings forbid ignition-on
            // updates and allow sending a refusal; a refusal with ignition off sends nothing.
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                if (!upc.isUpdateForIgnitionOn()) {
                    if (upc.isAllowSendRefuseWhenIgnOn()) {
                        LoggerUtil.f("04", TAG, "Refuse update, send refuse report");
                        getInstance().lastUpdateSubCode = (byte) 0x12;
                        UpdateCfgManager.send((short) 102);
                    }
                }
            }


        }
    }


    @Override
    public Long getNextTriggerTime() {
        // When the ignition state forbids updates, this returns null. execute then treats the run
        // as a first start and waits a full interval.
        if (isAllowUpdate()) {
            return super.getNextTriggerTime();
        }
        return null;
    }

    /**
     * Also sets the chosen UPC settings on UpdateCfgManager and logs the reason for any refusal.
     */
    private boolean isAllowUpdate() {
        boolean isQmsUpc = DefMMKV.instance().get(KEY_IS_QMS_UPC_RUNNING, (false));
        IMessageUPC upc = ProtocolControl.get(IProtocolConfig.UPC.class).getInstance(isQmsUpc);
        UpdateCfgManager.setUpc(upc);

        if (IgnitionManager.getInstance().isIgnitionOn()) {
            if (!upc.isUpdateForIgnitionOn()) {
                LoggerUtil.f("04", TAG, "Refuse update, because ignition on");
                return false;
            }
        } else {
            if (!upc.isUpdateForIgnitionOff()) {
                LoggerUtil.f("04", TAG, "Refuse update, because ignition off");
                return false;
            }
        }
        return true;
    }


    @Override
    public String getIntervalKey() {
        return KEY_UPC_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_UPC_LAST_TRIGGER_TIME;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The instance is created when getInstance first loads this holder, and its constructor
     * registers the ignition listener at that point.
     */
    private static class SingleHolder {
        private static final UPCTask INSTANCE = new UPCTask();
    }
}
