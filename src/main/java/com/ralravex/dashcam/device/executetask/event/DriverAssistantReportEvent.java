/*
 * Immutable event carrying one driver-assistant report as a JSON string.
 */
package com.ralravex.dashcam.device.executetask.event;

/**
 * @description: adas
 */
public class DriverAssistantReportEvent {
    public final String json;

    public DriverAssistantReportEvent(String json) {
        this.json = json;
    }
}
