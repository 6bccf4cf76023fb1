/*
 * Runs a check every five seconds that moves messages into the R buffer via transferBuffer when
 * the buffer manager's is_H_E_Empty is false and no successful send has been recorded for five
 * minutes, so one stuck message cannot keep the others from going out. Senders call
 * resetLastSendSuccessfulTime after each successful send, which pushes that deadline back. start
 * creates the timer once and cancel disposes it. transferBuffer can also be called directly, and
 * with saveState true it first transfers real-time positioning messages.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.RealTimePositioningManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * @ClassName : BaseBufferTimingTransferManager
 * @Description : 缓存自动转换管理
 */
public abstract class BaseBufferTimingTransferManager implements IBaseManagerLog {
    //定时任务执行间隔时间
    private static final byte PERIOD_TIME = 5;
    //多久没有正确发送，则自动将消息转换至缓存中，防止一直阻塞，导致其他指令一直发送不成功，单位为毫秒
    private static final int TIMEOUT = 5 * 60 * 1000;

    /**
     * Null means no timer is running; start checks it twice, outside and inside the lock, so
     * concurrent calls create at most one subscription.
     */
    private volatile Disposable mDisposable;
    //最后一次正确发送的时间
    private volatile long mLastSendSuccessfulTime = SystemClock.elapsedRealtime();
    //最后一次缓存自动转换的时间
    private volatile long mLastTransferBufferSystemClock;

    protected abstract BaseBufferManager getBufferManager();

    public BaseBufferTimingTransferManager() {
    }

    public void start() {
        if (mDisposable == null) {
            if (getBufferManager().isDisableBuf()) {
                return;
            }

            // The lock is the class object, so it is shared by every subclass instance, not only
            // this one.
            synchronized (BaseBufferTimingTransferManager.class) {
                if (mDisposable == null) {
                    // Resetting first keeps a stale timestamp from firing at once: an instance
                    // created ten minutes earlier with no sends would otherwise transfer on the
                    // first tick.
                    resetLastSendSuccessfulTime();

                    // 启动定时任务，每隔5秒执行一次
                    mDisposable = RxUtil.interval(PERIOD_TIME, PERIOD_TIME, TimeUnit.SECONDS)
                            // 处理逻辑，回调方法
                            .subscribe(aLong -> {
                                if (getBufferManager().is_H_E_Empty()) {
                                    resetLastSendSuccessfulTime();
                                    return;
                                }
                                // 获取设备启动以来经过的真实时间（包括睡眠时间）
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Example: a last success at 100000 ms and a tick at 400000 ms
                                // give 300000, equal to TIMEOUT, so the messages are transferred.
                                if (elapsedRealtime - mLastSendSuccessfulTime >= TIMEOUT) {
                                    LoggerUtil.f(getLogId(), getTag(), "Timeout, the message will be automatically transferred to the buffer.");

                                    //多久没有正确发送，则自动将消息转换至缓存中，防止一直阻塞，导致其他指令一直发送不成功
                                    transferBuffer(false);
                                }
                            });

                }
            }
        }
    }

    /**
     * 将消息转换至缓存中
     *
     * @param saveState true:由保存状态时调用，同时转换实时定位消息
     */
    public void transferBuffer(boolean saveState) {
        if (saveState) {
            //转换实时定位消息
            RealTimePositioningManager.getInstance().transferBuffer();
        }

        getBufferManager().hhBufToRBuf();
        getBufferManager().hBufToRBuf();
        getBufferManager().eBufToRBuf();
        getBufferManager().handleUBuf();

        // After a transfer, the next automatic one needs another full five minutes without a
        // successful send.
        resetLastSendSuccessfulTime();

        mLastTransferBufferSystemClock = SystemClock.elapsedRealtime();
    }

    /**
     * 获取最后一次缓存自动转换的时间
     *
     * @return 返回系统启动后的毫秒数
     */
    public long getLastTransferBufferSystemClock() {
        return mLastTransferBufferSystemClock;
    }

    public void resetLastSendSuccessfulTime() {
        mLastSendSuccessfulTime = SystemClock.elapsedRealtime();
    }

    public void cancel() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
