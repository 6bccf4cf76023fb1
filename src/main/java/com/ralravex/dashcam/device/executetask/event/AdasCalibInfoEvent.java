/*
 * Event carrying ADAS calibration parameters as one unparsed string set by the constructor.
 */
package com.ralravex.dashcam.device.executetask.event;

/**
 * @ClassName AdasCalibInfoEvent
 * @Description adas参数的event
 */
public class AdasCalibInfoEvent {
    public AdasCalibInfoEvent(String params) {
        this.params = params;
    }

    public String params;
}
