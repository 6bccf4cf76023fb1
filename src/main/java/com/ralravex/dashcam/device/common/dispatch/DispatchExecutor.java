/*
 * Gives static access to three shared executors: a scheduled IO executor, a main-thread UI
 * executor and a pooled work executor. Each is created once when the class loads, and each getter
 * returns that same instance.
 */
package com.ralravex.dashcam.device.common.dispatch;

/**
 * 任务分发，可以执行不同的任务
 */
public class DispatchExecutor {
    private static IOExecutor   IO   = new IOExecutor();
    private static UIExecutor   UI   = new UIExecutor();
    private static WorkExecutor WORK = new WorkExecutor();

    /**
     * IO 任务
     */
    public static IOExecutor getIO() {
        return IO;
    }

    /**
     * UI 任务
     */
    public static UIExecutor getUI() {
        return UI;
    }

    /**
     * 工作任务
     */
    public static WorkExecutor getWORK() {
        return WORK;
    }
}
