package com.ralravex.dashcam.device.executetask.fct.message.gsensor;

import com.ralravex.dashcam.device.executetask.fct.calibration.SensorCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that starts the G-sensor test; SensorCalibration replies "G-Sensor Trans
 * On" on the first accelerometer event.
 */
public class MessageGTN {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            SensorCalibration.getInstance().onCreate(getContext(), this);
            return false;
        }
    }
}
