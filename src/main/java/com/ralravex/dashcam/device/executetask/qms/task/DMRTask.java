/*
 * Schedules periodic DMR reports as a singleton that reacts to ignition changes and to DMS
 * settings events. execute stops any running timer, reads the cached interval (in minutes) and
 * mode, and returns without scheduling when either is zero. With ignition off, it sends a single
 * report only when parameters changed. With ignition on, it starts an RxUtil.interval timer whose
 * first delay comes from the stored next trigger time. The interval and last trigger time are kept
 * under this task's keys through the base class. Nothing runs when the TrackAir Pro protocol is
 * active.
 */
package com.ralravex.dashcam.device.executetask.qms.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespDMR;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTimedWhenIgnOffTask;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DMRTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "DMRTask";
    private static final String KEY_DMR_INTERVAL = "KEY_DMR_INTERVAL";
    private static final String KEY_DMR_LAST_TRIGGER_TIME = "KEY_DMR_LAST_TRIGGER_TIME";
    private final static DMRTask instance = new DMRTask();
    /**
     * Cached DMS interval and mode; only onEvent updates them, and only when the parameters
     * changed, so execute uses these rather than the live settings.
     */
    private int mReportInterval = QmsDMS.At.getReportInterval();
    private byte mReportMode = QmsDMS.At.getReportMode();
    private Disposable mDisposable;

    private DMRTask() {
        // Runs when the eager static instance is created, so the listener is registered as soon as
        // the class loads.
        IgnitionManager.getInstance().addListener(this, false);
    }

    public static DMRTask getInstance() {
        return instance;
    }

    @Override
    public void onIgnitionOn() {
        execute();
    }

    @Override
    public void onIgnitionOff() {
        execute();
    }

    @Subscribe(priority = 100, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(QmsDMS.At messageDMS) {
        int reportInterval = QmsDMS.At.getReportInterval();
        byte reportMode = QmsDMS.At.getReportMode();
        // An event whose parameters did not change leaves the cached values and the running timer
        // untouched.
        if (messageDMS.isParamChanged()) {
            mReportInterval = reportInterval;
            mReportMode = reportMode;
            execute(true);
        }
    }


    @Override
    synchronized protected void execute() {
        // Treats "last state was boot" as changed parameters, so the first schedule after boot
        // reports immediately.
        execute(SaveStateManager.getInstance().isLastStateBoot());
    }


    synchronized public void execute(boolean isParamChanged) {
        if (ProtocolControl.INSTANCE.isTrackAirPro()) {
            return;
        }
        // Both times are read before stop(), which resets the stored interval with
        // setInterval(null).
        Long nowTriggerTime = getNextTriggerTime();
        Long lastTriggerTime = getLastTriggerTime();

        stop();

        long interval = mReportInterval;
        LoggerUtil.i("0201", TAG, "execute: interval=" + interval + ", reportMode=" + mReportMode);
        // Returning here after stop() leaves no timer running and the stored interval cleared.
        if (mReportMode == 0) return;
        if (interval == 0) return;

        //Convert to milliseconds
        interval = 60 * interval * 1000;
        //Save
        setInterval(interval, lastTriggerTime);

        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            if (isParamChanged) {
                //点火关闭的情况下，报DMR告诉平台新的AT+DMS参数
                triggerResp();
            }
            //点火关闭，不启动任务
            return;
        }


        if (isParamChanged) {
            //参数发生变化了立即启动第一次任务
            nowTriggerTime = 0L;
        } else if (nowTriggerTime == null) {
            //第一次启动呢
            nowTriggerTime = 0L;
        } else if (nowTriggerTime > interval) {
            // Remaining delay exceeds the interval, trigger immediately
            nowTriggerTime = 0L;
        }
        // With an interval of 5 minutes (300000 ms) and a stored delay of 120000 ms, the first
        // report comes after 2 minutes and then every 5 minutes. A stored delay of 400000 ms would
        // have been reset to 0.
        mDisposable = RxUtil.interval(nowTriggerTime, interval, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    LoggerUtil.i("0201", TAG, "Send DMR");
                    triggerResp();
                });
    }

    @Override
    public void stop() {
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
    public void triggerResp(Object... args) {
        // The generation time is taken before sending and passed to the base class's triggerResp.
        QmsRespDMR respDMR = QmsMessageFactory.getResp("DMR");
        long generateDateTime = respDMR.generateDateTime();
        respDMR.send();
        super.triggerResp(generateDateTime);
    }


    /**
     * Empty; the settings are refreshed in onEvent instead.
     */
    @Override
    protected void refreshParameter() {

    }

    @Override
    public String getIntervalKey() {
        return KEY_DMR_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_DMR_LAST_TRIGGER_TIME;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
