/*
 * Wraps a ScheduledThreadPoolExecutor with 6 core threads for general background and delayed work.
 * Each submit method checks for an earlier shutdown and, if one happened, replaces the pool before
 * submitting, so a shutdown never blocks later submissions.
 */
package com.ralravex.dashcam.device.common.dispatch;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 工作任务类，可以执行延迟分发
 */
public class WorkExecutor implements Executor, DispatchExecutorService {
    /**
     * With 6 core threads up to six tasks can run at once, so tasks may finish in a different
     * order than they were submitted.
     */
    ScheduledThreadPoolExecutor delayExecutor = new ScheduledThreadPoolExecutor(6);
    public void execute(Runnable runnable) {
        if(delayExecutor.isShutdown()) {
            // After an orderly shutdown the old pool still runs the tasks already submitted to it,
            // while this new pool takes the new work.
            delayExecutor = new ScheduledThreadPoolExecutor(6);
        }
        delayExecutor.execute(runnable);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if(delayExecutor.isShutdown()) {
            delayExecutor = new ScheduledThreadPoolExecutor(6);
        }
        return delayExecutor.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        if(delayExecutor.isShutdown()) {
            delayExecutor = new ScheduledThreadPoolExecutor(6);
        }
        return delayExecutor.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if(delayExecutor.isShutdown()) {
            delayExecutor = new ScheduledThreadPoolExecutor(6);
        }
        return delayExecutor.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if(delayExecutor.isShutdown()) {
            delayExecutor = new ScheduledThreadPoolExecutor(6);
        }
        return delayExecutor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Shuts down only the current pool; the next call to any submit method here builds a new
        // one.
        delayExecutor.shutdown();
    }
}
