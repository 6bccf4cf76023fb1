package com.ralravex.dashcam.common.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Thread helpers; hands on to utilcodex, plus the shared event thread.
 */
public final class ThreadUtils {

    private static volatile Handler sEventHandler;

    private ThreadUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isMainThread() {
        return com.blankj.utilcode.util.ThreadUtils.isMainThread();
    }

    public static Handler getMainHandler() {
        return com.blankj.utilcode.util.ThreadUtils.getMainHandler();
    }

    public static void runOnUiThread(final Runnable runnable) {
        com.blankj.utilcode.util.ThreadUtils.runOnUiThread(runnable);
    }

    /**
     * Logs, with the caller's stack, a call made on the main thread: what follows it blocks.
     */
    public static void checkMainThread() {
        if (isMainThread()) {
            LoggerUtil.e("06", "ThreadUtils", "blocking call in main thread. " + Utils.getStackTrace());
        }
    }

    /**
     * A handler on one background thread shared by the observers that must not run on the main
     * thread; created on first use.
     */
    public static Handler getEventHandler() {
        if (sEventHandler == null) {
            synchronized (ThreadUtils.class) {
                if (sEventHandler == null) {
                    HandlerThread thread = new HandlerThread("event");
                    thread.start();
                    sEventHandler = new Handler(thread.getLooper());
                }
            }
        }
        return sEventHandler;
    }

    public abstract static class SimpleTask<T> extends com.blankj.utilcode.util.ThreadUtils.SimpleTask<T> {
    }
}
