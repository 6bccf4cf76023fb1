/*
 * Runs tasks on the main thread through one shared Handler bound to the main looper. It can post a
 * task now or after a delay in milliseconds, and it can remove pending tasks.
 */
package com.ralravex.dashcam.device.common.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * UI事件，在主线程执行
 */
public class UIExecutor implements Executor {
    /**
     * Static, so all UIExecutor instances share this handler, and a remove call reaches tasks
     * posted through any of them.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }

    /**
     * task 隔多久执行
     * @param delay 延时，单位毫秒
     */
    public void executeDelayed(Runnable command, long delay) {
        // postDelayed returns false when the message was not queued. A new handler is then created
        // and the post is tried once more, and the result of that second try is not checked.
        if(!mHandler.postDelayed(command, delay)){
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(command, delay);
        }
    }

    /**
     * 移除不需要执行的 task
     */
    public void remove(Runnable command) {
        mHandler.removeCallbacks(command);
    }

    public void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
    }
}
