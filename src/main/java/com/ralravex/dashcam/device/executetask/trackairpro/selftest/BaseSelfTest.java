/*
 * Shared timeout handling for the device self tests: a subclass arms startTimeoutTimer, then runs
 * its check and calls success once it passes. success cancels the timer and hands null to the
 * result consumer. If the timer fires first, the consumer gets the failure bit indexes and then
 * the subclass cleanup runs.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.selftest;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.base.IBaseManagerLog;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public abstract class BaseSelfTest implements IBaseManagerLog {
    private Disposable timeoutTimer;

    protected void success(Consumer<int[]> out) {
        LoggerUtil.i(getLogId(), getTag(), "selfTest success");
        disposeTimeoutTimer();
        out.accept(null);
    }

    private void disposeTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.dispose();
            timeoutTimer = null;
        }
    }

    /**
     * 超时处理
     */
    protected void startTimeoutTimer(Consumer<int[]> out, Consumer<Void> timeout, int[] selfTestResult) {
        disposeTimeoutTimer();
        LoggerUtil.i(getLogId(), getTag(), "start selfTest");
        // Fires once after timeout() seconds: 4 by default, 10 for GNSS and 6 for MCU.
        timeoutTimer = RxUtil.timer(timeout(), TimeUnit.SECONDS, aLong -> {
            LoggerUtil.i(getLogId(), getTag(), "selfTest timeout");
            out.accept(selfTestResult);
            timeout.accept(null);
        });
    }

    /**
     * 自检成功，返回 null，失败返回 _120 对应 bit 的位置
     */
    public abstract void selfTest(Consumer<int[]> out,  int... selfTestResult);

    protected int timeout() {
        return 4;
    }
}
