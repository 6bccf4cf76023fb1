/*
 * Stops the G-sensor test in the shared SensorCalibration instance and then replies; both steps
 * run whether or not a test was started.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gsensor;

import com.ralravex.dashcam.device.executetask.fct.calibration.SensorCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that stops the G-sensor test started by MessageGTN.
 */
public class MessageSOF {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            SensorCalibration.getInstance().onStop();
            send("G-Sensor Trans Off", true);
            return false;
        }
    }
}
