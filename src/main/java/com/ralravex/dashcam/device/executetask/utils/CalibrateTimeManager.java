/*
 * Sets the device clock from the first positive UTC time that an NTP or a GPS source yields within
 * a timeout. calibrateTime races the two sources and passes the winner through
 * setCurrentTimeMillis to TimestampManager. After a timeout or error it starts a fresh attempt
 * with no callback, so attempts repeat until some source delivers a time. Whether the last set
 * worked is persisted, and a TimestampManager listener records when calibration happened;
 * startCalibrateTime reads both to decide whether its caller must wait.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.os.SystemClock;
import android.util.Pair;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.trackair.task.time.GpsTimeProvider;
import com.ralravex.dashcam.device.executetask.trackair.task.time.NtpTimeProvider;
import com.ralravex.dashcam.device.executetask.trackair.task.time.UtcTimeProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class CalibrateTimeManager {
    private static final String TAG = "CalibrateTime";
    public static final CalibrateTimeManager INSTANCE = new CalibrateTimeManager();
    /** 是否校时成功 */
    private volatile boolean mIsCalibrateSuccessful = false;
    private static final String KEY_IS_CALIBRATE_TIME = "KEY_IS_CALIBRATE_TIME";
    private static final String KEY_LAST_CALIBRATE_TIME_MILLIS = "KEY_LAST_CALIBRATE_TIME_MILLIS";
    public static final int MAX_TIMEOUT = 15 * 1000;

    private CalibrateTimeManager() {
        // Each time TimestampManager fires this listener, the current wall time is saved as the
        // last calibration time that startCalibrateTime reads.
        TimestampManager.getInstance().addListener(() -> {
            DefMMKV.instance().saveLong(KEY_LAST_CALIBRATE_TIME_MILLIS, System.currentTimeMillis());
        });
    }

    public void startCalibrateTime() {
        calibrateTime(null, MAX_TIMEOUT);
    }

    /**
     * The consumer either gets Pair(success, elapsed ms) from a new attempt, or null at once when
     * a usable earlier calibration is on record; a new attempt starts in every branch.
     */
    public void startCalibrateTime(Consumer<Pair<Boolean, Long>> consumer, int timeout) {
        boolean isCalibrateTime = DefMMKV.instance().get(KEY_IS_CALIBRATE_TIME, false);
        if (isCalibrateTime) {
            long last = DefMMKV.instance().getLong(KEY_LAST_CALIBRATE_TIME_MILLIS, 0);
            // 从未记录过校时时间
            if (last == 0) {
                LoggerUtil.i("0608", TAG, "The time has never been calibrated.");
                calibrateTime(consumer, timeout);
            } else {
                // Passes when the stored time is in the past or at most ten minutes ahead of the
                // clock. Example: last = now + 5 min gives -300000 ms, which is at least -600000,
                // so the caller is answered at once; last = now + 20 min gives -1200000 and falls
                // to the time-error branch.
                if (System.currentTimeMillis() - last >= -(10 * 60 * 1000)) {
                    LoggerUtil.i("0608", TAG, "The time has been calibrated.");
                    calibrateTime(null, timeout);
                    consumer.accept(null);
                } else {
                    LoggerUtil.i("0608", TAG, "time error");
                    calibrateTime(consumer, timeout);
                }
            }
        } else {
            LoggerUtil.i("0608", TAG, "The time has never been calibrated.");
            calibrateTime(consumer, timeout);
        }
    }

    /**
     * ambArray keeps whichever source emits first and disposes the other; timeout turns a wait
     * longer than timeout ms into onError.
     */
    private void calibrateTime(Consumer<Pair<Boolean, Long>> consumer, int timeout) {
        // 初始化获取时间的来源
        Observable<Long> ntpObservable = Observable.<Long>create(emitter -> {
            // NTP is retried every 3 s until it yields a time or the race disposes this emitter.
            while (!emitter.isDisposed()) {
                if (tryGetUtcTime(emitter, new NtpTimeProvider())) {
                    return;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }).subscribeOn(Schedulers.io());
        Observable<Long> gpsObservable = Observable.<Long>create(emitter -> {
            // GPS gets one try; on failure this source neither emits nor completes, leaving the
            // race to NTP or the timeout.
            tryGetUtcTime(emitter, new GpsTimeProvider());
        }).subscribeOn(Schedulers.io());
        Observable<Long> utcTimeObservable =
                Observable.ambArray(ntpObservable, gpsObservable)
                        .timeout(timeout, TimeUnit.MILLISECONDS);

        utcTimeObservable.subscribe(new Observer<Long>() {
            long start;

            @Override
            public void onSubscribe(Disposable d) {
                LoggerUtil.i("0608", TAG, "start calibrate time");
                // elapsedRealtime counts from boot and is not moved when the wall clock is set, so
                // the reported duration stays correct across that change.
                start = SystemClock.elapsedRealtime();
            }

            @Override
            public void onNext(Long timeMillis) {
                if (setCurrentTimeMillis(timeMillis)) {
                    mIsCalibrateSuccessful = true;
                    LoggerUtil.i("0608", TAG, "calibrate time successful=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timeMillis));
                } else {
                    LoggerUtil.e("0608", TAG, "set time failure=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timeMillis));
                }
                // The Boolean is true whenever a time arrived, even if setting the clock failed.
                if (consumer != null) {
                    consumer.accept(new Pair<>(true, SystemClock.elapsedRealtime() - start));
                }
            }

            @Override
            public void onError(Throwable e) {
                LoggerUtil.i("0608", TAG, "calibrateTime: error," + LoggerUtil.getStackTraceString(e));
                if (consumer != null) {
                    consumer.accept(new Pair<>(false, SystemClock.elapsedRealtime() - start));
                }
                calibrateTime(null, MAX_TIMEOUT);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private boolean tryGetUtcTime(ObservableEmitter<Long> emitter, UtcTimeProvider provider) {
        long time = provider.getUtcTime();
        // Non-positive values count as a failed read; on success the value is emitted and the
        // source completes.
        if (time > 0) {
            LoggerUtil.i("0608", TAG, "getUTCTime form " + provider.getName() + " successful");
            emitter.onNext(time);
            emitter.onComplete();
            return true;
        } else {
            LoggerUtil.i("0608", TAG, "getUTCTime form " + provider.getName() + " failed");
            return false;
        }
    }

    /**
     * 是否校时成功
     */
    public boolean isCalibrateSuccessful() {
        return mIsCalibrateSuccessful;
    }

    /**
     * Converts the raw value with MessageTMA.At.converTimeFromTMA, applies it, and persists
     * whether TimestampManager accepted it, which is the flag startCalibrateTime checks next time.
     */
    public boolean setCurrentTimeMillis(long timeMillis) {
        timeMillis = MessageTMA.At.converTimeFromTMA(timeMillis);
        LoggerUtil.i("0608", TAG, "setCurrentTimeMillis=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timeMillis));
        boolean b = TimestampManager.getInstance().setCurrentTimeMillis(timeMillis);
        DefMMKV.instance().save(KEY_IS_CALIBRATE_TIME, b);
        return b;
    }
}
