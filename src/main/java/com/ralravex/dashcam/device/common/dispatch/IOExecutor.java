/*
 * Wraps a ScheduledExecutorService for IO work and offers both immediate and scheduled submission.
 * Every submit method first checks whether the executor has been shut down. If it has, the method
 * puts a new pool in its place before submitting, so a shutdown does not stop later submissions
 * from running.
 */
package com.ralravex.dashcam.device.common.dispatch;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * IO任务
 */
public class IOExecutor implements Executor, DispatchExecutorService {
    /**
     * Starts as a single-thread scheduler, so tasks submitted before any shutdown run one at a
     * time in submission order. The field is replaced after a shutdown.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public void execute(Runnable runnable) {
        if (executor.isShutdown()) {
            // After a shutdown the replacement has 6 core threads, so from then on IO tasks may
            // run at the same time instead of one after another.
            executor = new ScheduledThreadPoolExecutor(6);
        }
        executor.execute(runnable);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(6);
        }
        return executor.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(6);
        }
        return executor.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(6);
        }
        return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(6);
        }

        return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Stops only the current executor; the next call to any submit method here builds a new
        // one.
        executor.shutdown();
    }
}
