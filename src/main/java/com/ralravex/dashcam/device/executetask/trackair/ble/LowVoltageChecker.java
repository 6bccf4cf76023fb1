/*
 * Debounces low-voltage alarms for one device. A reading below the threshold starts a 60-second
 * timer, and only when the timer fires is onVoltageLow sent, once, until a normal reading clears
 * the alarm. A normal reading cancels any pending timer and sends onVoltageNormal only if an alarm
 * had been raised. A threshold or reading of zero or less causes no change.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.data.BaseListenerManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class LowVoltageChecker extends BaseListenerManager<LowVoltageChecker.OnLowVoltageListener> {
    private int lowVoltage;
    private boolean isAlreadyAlarm = false;
    private Disposable disposable;
    private final String TAG;

    public LowVoltageChecker(int lowVoltage, String mac) {
        this.lowVoltage = lowVoltage;
        TAG = "LowVoltageChecker-" + LeUtils.removeColon(mac);
    }


    public void checkVoltage(int currentVoltage) {
        // A threshold of zero or less disables checking.
        if (lowVoltage <= 0) {
            return;
        }
        // Non-positive readings are ignored; they neither cancel the timer nor clear the alarm.
        if (currentVoltage <= 0) {
            return;
        }
        if (currentVoltage < lowVoltage) {
            if (isAlreadyAlarm) {
                return;
            }
            if (disposable != null) {
                //说明定时器已经加载在运行，直接返回
                return;
            }
            synchronized (this) {
                LoggerUtil.e("0611", TAG, "create timer");
                // The alarm reports the voltage captured when the timer was created, not later
                // readings. For example, with threshold 3300, a reading of 3100 starts the timer
                // and a later 3200 changes nothing, so the alarm reports 3100.
                disposable = RxUtil.timer(60L, TimeUnit.SECONDS).subscribe(l -> {
                    isAlreadyAlarm = true;
                    if (getListener() != null) {
                        LoggerUtil.e("0611", TAG, "voltage low, current=" + currentVoltage + ", threshold=" + lowVoltage);
                        getListener().onVoltageLow(currentVoltage);
                    }
                    cancelTimer();
                });
            }
        } else {
            //注意，只要触发正常电压，就立刻取消定时器，并改变报警状态
            cancelTimer();
            // A recovery before the timer fires cancels silently; onVoltageNormal is sent only
            // after an alarm was actually raised.
            if (isAlreadyAlarm && getListener() != null) {
                LoggerUtil.e("0611", TAG, "voltage normal, current=" + currentVoltage + ", threshold=" + lowVoltage);
                getListener().onVoltageNormal(currentVoltage);
            }
            isAlreadyAlarm = false;
        }
    }

    public void release() {
        cancelTimer();
    }

    /**
     * The new threshold applies from the next checkVoltage call; a running timer is not cancelled.
     */
    public void setLowVoltage(int lowVoltage) {
        this.lowVoltage = lowVoltage;
    }

    /**
     * Synchronised on the same monitor as timer creation, so cancel and create do not overlap.
     */
    public synchronized void cancelTimer() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            LoggerUtil.e("0611", TAG, "cancel timer");
        }
    }

    public interface OnLowVoltageListener {
        void onVoltageLow(int toBeVerify);

        void onVoltageNormal(int toBeVerify);
    }
}
