/*
 * Supplies the log id and tag the dispatcher passes to LoggerUtil.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

public interface IBaseManagerLog {
    public String getLogId();
    public String getTag();
}
