/*
 * A holder that cannot be instantiated; its startCycleTask has an empty body.
 */
package com.ralravex.dashcam.device.executetask.qms.task;

public final class QmsTaskControlManager {
    private QmsTaskControlManager() {
    }

    public static void startCycleTask() {
    }
}
