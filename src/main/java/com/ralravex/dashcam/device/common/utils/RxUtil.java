package com.ralravex.dashcam.device.common.utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * RxJava帮助类
 *
 */
public class RxUtil {

    /**
     * 指定时长后，执行某动作
     *
     * @param delay    延时任务时长
     * @param unit     延时任务时间单位
     * @param consumer 待执行的动作
     * @return 可dispose流对象
     */
    public static Disposable timer(
            final long delay,
            final TimeUnit unit,
            final Consumer<Long> consumer) {
        // Emits 0L once after the delay, and consumer runs on the io scheduler, not the main
        // thread. With no error handler, an exception from consumer goes to the global RxJava
        // error handler.
        return Observable.timer(delay, unit, Schedulers.io()).subscribe(consumer);
    }

    /**
     * 指定时长后发射一次
     *
     * @param delay 延时任务时长
     * @param unit  延时任务时间单位
     * @return 延时发射的流
     */
    public static Observable<Long> timer(
            final long delay,
            final TimeUnit unit) {
        return Observable.timer(delay, unit, Schedulers.io());
    }

    /**
     * 周期性发射
     *
     * @param period   动作执行周期
     * @param unit     周期性时间单位
     * @return 周期发射的流
     */
    public static Observable<Long> interval(
            final long period,
            final TimeUnit unit) {
        // The first value, 0, arrives after one period, and emission continues until disposed.
        return Observable.interval(period, unit, Schedulers.io());
    }

    /**
     * 延时后周期性发射
     *
     * @param initialDelay 动作执行延时
     * @param period       动作执行周期
     * @param unit         周期性时间单位
     * @return 周期发射的流
     */
    public static Observable<Long> interval(
            final long initialDelay,
            final long period,
            final TimeUnit unit) {
        return Observable.interval(initialDelay, period, unit, Schedulers.io());
    }

    /**
     * 在IO线程执行某动作
     *
     * @return 可dispose流对象
     */
    public static Disposable runOnIo(final Consumer action) {
        // The emitted "" is only a trigger, but the action receives it as its argument.
        return Observable.just("").observeOn(Schedulers.io()).subscribe(action);
    }

    /**
     * 在主线程执行某动作
     */
    public static void runOnMain(final Consumer action) {
        // Returns nothing, so the action cannot be cancelled once scheduled.
        Observable.just("").observeOn(AndroidSchedulers.mainThread()).subscribe(action);
    }

    public static Disposable runOnNewThread(final Consumer action) {
        // Starts a new thread for each call.
        return Observable.just("").observeOn(Schedulers.newThread()).subscribe(action);
    }

}
