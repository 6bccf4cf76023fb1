/*
 * Static RxJava 3 helpers that run work on an io thread, a fixed task pool or a timer and deliver
 * results on the main thread or the single scheduler, each returning a Disposable for
 * cancellation. A shared CompositeDisposable collects subscriptions that callers add, so dispose()
 * cancels them together.
 */
package com.ralravex.cv200.camera.test;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RxUtils {
    /**
     * Replaced on dispose because a disposed CompositeDisposable immediately disposes anything
     * added to it later.
     */
    private static CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Sized to the core count plus one, for example 9 threads on an 8-core device.
     */
    private static final Scheduler TASK_SCHEDULER =
            Schedulers.from(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1));

    public static synchronized void add(Disposable disposable){
        compositeDisposable.add(disposable);
    }

    public static synchronized void dispose(){
        compositeDisposable.dispose();
        compositeDisposable = new CompositeDisposable();
    }

    public static <T>void executeAsyncTask(Observable<T> observable, Callback<T> callback){
        // All calls share one pool of cores + 1 threads. Results come on the single
        // scheduler. If no item arrives within 5 s, onTimeout runs; any other error goes to
        // onError.
        Disposable disposable = observable
                .subscribeOn(TASK_SCHEDULER) // 置线程池中运行 任务
                .observeOn(Schedulers.single())
                .timeout(5, TimeUnit.SECONDS)
                .subscribe(callback::onSuccess, throwable -> {
                    // The 5 s limit restarts after each item, so a gap of more than 5 s between
                    // items also ends in onTimeout rather than onError.
                    if (throwable instanceof TimeoutException){
                        callback.onTimeout();
                    }else {
                        callback.onError(throwable);
                    }
                });
        // Handed over only after subscribe returns, so a quick result or error can reach the
        // callback before onSubscribe does.
        callback.onSubscribe(disposable);
    }

    public static Disposable createIntervalObservable(long delay, TimeUnit timeUnit, Consumer<Long> consumer){
        // Emits 0, 1, 2 and so on, the first after one delay; interval runs on the computation
        // scheduler by default, so the consumer runs there and not on io.
        return Observable.interval(delay, timeUnit)
                .subscribeOn(Schedulers.io()) // 指定线程池并工作
                .subscribe(consumer);
    }

    public static Disposable createTimerObservable(long delay, TimeUnit timeUnit, Consumer<Long> consumer){
        // Emits a single 0L after the delay and delivers it on the main thread.
        return Flowable.timer(delay, timeUnit).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }

    public static Disposable runIo(Consumer consumer){
        // Calls the consumer once with "" on an io thread.
        return Flowable.just("")
                .subscribeOn(Schedulers.io())
                .subscribe(consumer);
    }

    /**
     * @param consumer the consumer to observe the items emitted by this {@link Observable}
     * @return 切换主线程
     */
    public static Disposable switchMainThreadObservable(Consumer<String> consumer){
        // Calls the consumer once with "" on the main thread.
        return Flowable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }

    public static <T>Disposable runTaskOnIOThread(Callable<T> task, Consumer<T> consumer, Consumer<Throwable> errorConsumer){
        // Runs the task on an io thread and delivers its result or error on the main thread; in
        // RxJava 3 a null result arrives as an error.
        return Single.fromCallable(task)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    public static void dispose(Disposable disposable){
        // Accepts null and already disposed values without doing anything.
        if (disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
    }

    /**
     * Receives executeAsyncTask results: onSuccess for each item, and onTimeout or onError when
     * the stream fails.
     */
    public interface Callback<T>{
        void onSubscribe(Disposable disposable);

        void onSuccess(T data);

        void onTimeout();

        void onError(Throwable e);
    }
}
