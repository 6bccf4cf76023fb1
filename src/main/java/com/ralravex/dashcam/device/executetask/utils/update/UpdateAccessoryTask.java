/*
 * Base class for accessory updates. A subclass supplies checkUpdate and updateFailed. checkSuccess
 * polls checkUpdate on a five-second interval until it reports true, or until the time from
 * getCheckSuccessTimeout has passed, in which case updateFailed runs once. A volatile cancel flag
 * is cleared by update, set by cancel and read through isCancel. The manager reference is only
 * stored and returned here.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.os.SystemClock;

import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public abstract class UpdateAccessoryTask {

    private UpdateAccessoryManager updateAccessoryManager;
    public void setUpdateAccessoryManager(UpdateAccessoryManager updateAccessoryManager) {
        this.updateAccessoryManager = updateAccessoryManager;
    }

    public UpdateAccessoryManager getUpdateAccessoryManager() {
        return updateAccessoryManager;
    }

    /**
     * Volatile so that a cancel() made on one thread is seen by another thread that polls
     * isCancel().
     */
    private volatile boolean isCancel;
    /**
     * The base version only clears the cancel flag and returns null, so an override that calls
     * super.update starts with the flag cleared.
     */
    public Boolean update(byte updateType, int tryTime, String absPath) {
        isCancel = false;
        return null;
    }

    public void cancel() {
        isCancel = true;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public final void checkSuccess(byte updateType) {
        RxUtil.interval(5L, TimeUnit.SECONDS)
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The disposable and start time are held in the observer's own fields, so
                        // each checkSuccess call has its own timer.
                        disposable = d;
                        clock = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Disposing on success stops further polls, so updateFailed is never
                        // called for this run.
                        if (checkUpdate(updateType)) {
                            disposable.dispose();
                        } else {
                            // It is determined that the update is not successful
                            if (SystemClock.elapsedRealtime() - clock >= getCheckSuccessTimeout()) {
                                disposable.dispose();
                                updateFailed(updateType);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    private Disposable disposable;
                    private long clock;
                });
    }

    /** @return Returns success if updated successfully */
    protected abstract boolean checkUpdate(byte updateType);
    public int getCheckSuccessTimeout() {
        // 2 * 60 * 1000 = 120000 ms; subclasses override this to change how long checkSuccess
        // keeps polling.
        return 2 * 60 * 1000;
    }

    protected abstract void updateFailed(byte updateType);
}
