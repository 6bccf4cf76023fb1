/*
 * Wraps a command that opens GPS through GpsCalibration. It replies "Gps Power On" when openGPS
 * returns true and an error otherwise.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGOP {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (GpsCalibration.getInstance().openGPS()) {
                send("Gps Power On", true);
            } else {
                sendError();
            }
            return false;
        }
    }
}
