/*
 * Debounces DMS state changes into DSSInterruptEvent posts on EventBus using a single shared
 * RxJava timer. Each call cancels the previous pending timer, so only the latest change can be
 * posted. An interrupt is posted after one second, an empty channel map posts a cleared state
 * after three seconds, and any other map is only logged.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.util.Log;

import com.ralravex.dashcam.common.event.DSSInterruptEvent;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class RtmpNotifyUtils {

    /**
     * Holds the latest timer so the next call can cancel it; createTimerObservable overwrites it.
     */
    private static Disposable flowableTimer;

    public static void notifyDMSStateChanges(Map<String, Integer> channelMap, boolean faceIntrrupt) {
        // cancel any pending notification
        dispose(flowableTimer);

        if (faceIntrrupt) {
            // when dms interrupt, notify it after 1s
            createTimerObservable(1, TimeUnit.SECONDS, (timer) -> {
                EventBus.getDefault().post(new DSSInterruptEvent(true));
                Log.i("RtmpNotifyUtils", "notifyDMSStateChanges: interrupt = true channelMap = "+channelMap.entrySet());
            });
        } else if (channelMap.isEmpty()) {
            // when no channel is left, notify it after 3s
            createTimerObservable(3, TimeUnit.SECONDS, (timer) -> {
                EventBus.getDefault().post(new DSSInterruptEvent(false));
                Log.i("RtmpNotifyUtils", "notifyDMSStateChanges: interrupt = false channelMap = "+channelMap.entrySet());
            });
        } else {
            Log.i("RtmpNotifyUtils", "notifyDMSStateChanges: channelMap = "+channelMap.entrySet());
        }
    }

    /**
     * Flowable.timer emits one value after the delay, and the consumers passed here ignore that
     * value.
     */
    protected static void createTimerObservable(long delayTime, TimeUnit unit, Consumer<Long> consumer) {
        flowableTimer = Flowable.timer(delayTime, unit)
                .subscribeOn(Schedulers.io())
                .subscribe(consumer);
    }

    /**
     * Null-safe, and skips a timer that has already fired or been cancelled.
     */
    protected static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
