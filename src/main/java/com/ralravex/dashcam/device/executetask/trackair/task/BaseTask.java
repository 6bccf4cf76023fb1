/*
 * Base for tasks that reload their settings and then run. runTask calls refreshParameter and then
 * execute, and reRunTask calls stop before doing the same. The constructor registers the instance
 * on the default EventBus only when isRegisterEventBus returns true.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseTask {

    public int mMode = 0;
    private volatile Long mInterval = 0L;

    protected abstract void execute();

    protected abstract void refreshParameter();

    protected abstract void triggerResp(Object... o);

    public Long getInterval() {
        return mInterval;
    }

    public void setInterval(Long interval) {
        mInterval = interval;
    }

    public abstract void stop();

    /**
     * Parameters are refreshed first so that execute always works on the current settings.
     */
    public void runTask() {
        refreshParameter();
        execute();
    }

    public void reRunTask() {
        stop();
        runTask();
    }

    /**
     * Waits until the executor a stop() shut down has finished its last runnable.
     */
    protected static void awaitTermination(ExecutorService executor) {
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }

    protected boolean isRegisterEventBus() {
        return false;
    }

    public BaseTask() {
        // This override is called during base construction, before subclass field initializers
        // run, so it must return a value without reading instance fields.
        if (isRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

}
