/*
 * Contract for UTC time sources: getUtcTime returns milliseconds, and getName returns a label.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.time;

public interface UtcTimeProvider {
    long getUtcTime();//单位 毫秒

    String getName();
}
