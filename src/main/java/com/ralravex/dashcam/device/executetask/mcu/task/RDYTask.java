/*
 * Keeps a once-per-second RDY heartbeat to the MCU through one shared instance. execute() starts
 * an RxUtil interval whose consumer checks, in order, the IMEI, the stop state, FTP mode, an MCU
 * upgrade and FCT mode, and sends RDY only when none of them returns early. stop() sets mStopped
 * and disposes the subscription. The tick also checks both, so a tick already running when stop()
 * is called ends the task instead of sending.
 */
package com.ralravex.dashcam.device.executetask.mcu.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageUPF;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Sends RDY to the MCU once per second. While the IMEI is still empty the first
 * 10 ticks are skipped; after that the IMEI self test is started once.
 */
public class RDYTask extends BaseTask {
    private static final String TAG = "RDYTask";

    private static final RDYTask INSTANCE = new RDYTask();

    private Disposable mDisposable;

    /**
     * Volatile so that a stop() made on another thread is seen by the next tick.
     */
    private volatile boolean mStopped;

    private RDYTask() {

    }

    public static RDYTask getInstance() {
        return INSTANCE;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void triggerResp(Object... objs) {

    }

    @Override
    protected void execute() {
        // Cleared first so a task stopped earlier can run again after a new execute().
        mStopped = false;
        mDisposable = RxUtil.interval(0L, 1L, TimeUnit.SECONDS)//请求RDY
                .subscribe(new Consumer<Long>() {
                    // Belongs to this subscription's consumer, so the IMEI self test starts at
                    // most once per execute() call.
                    private boolean isImeiError = false;

                    @Override
                    public void accept(Long aLong) throws Throwable {
                        if (StringUtils.isEmpty(DeviceInformation
                                .getInstance(Utils.getApp()).getImei())) {
                            // Ticks up to and including 10 return early with a log. From tick 11
                            // on, an empty IMEI starts the self test once and then falls through,
                            // so RDY is still sent.
                            if (aLong <= 10) {
                                LoggerUtil.f("0904", TAG, "RDY, IMEI is null. try again, times=" + aLong);
                                return;
                            }
                            if (!isImeiError) {
                                isImeiError = true;
                                SelfTestManager.startSelfTest(SelfTestManager.getImeiConnectivity());
                            }
                        }
                        // Catches a tick that was already running when the task was stopped or
                        // disposed. Calling stop() here also clears the handle.
                        if (mStopped || (mDisposable != null && mDisposable.isDisposed())) {
                            stop();
                            return;
                        }
                        // This check and the two below skip only the current tick. The timer keeps
                        // running, and RDY resumes once FTP mode, the upgrade or FCT mode ends.
                        if (MessageUPF.isInFTPMode()) {
                            return;
                        }
                        if (UpgradeMCU.getInstance().isUpgrading()) {
                            return;
                        }
                        if(FctUtil.isFctMode()){
                            return;
                        }
                        LoggerUtil.f("0904", TAG, "send RDY");
                        McuMessageFactory.getRDYMessage().send();
                    }
                });
    }

    @Override
    public void stop() {
        // The flag is set before disposing so that a racing tick still sees the task as stopped.
        mStopped = true;
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
