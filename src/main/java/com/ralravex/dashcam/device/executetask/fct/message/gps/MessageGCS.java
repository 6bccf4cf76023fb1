/*
 * Wraps a command that starts GPS in cold mode with no option Bundle and passes itself to
 * GpsCalibration. No reply is sent here.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGCS {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            GpsCalibration.getInstance().startGpsOnDefMode(GpsCalibration.StartMode.COOL, null, this);
            return false;
        }
    }
}
