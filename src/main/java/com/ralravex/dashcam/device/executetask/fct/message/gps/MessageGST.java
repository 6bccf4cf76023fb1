/*
 * Wraps a command that closes GPS through GpsCalibration. It replies "Gps Power Off" when closeGPS
 * returns true and an error otherwise, as the counterpart of GOP.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGST {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (GpsCalibration.getInstance().closeGPS()) {
                send("Gps Power Off", true);
            } else {
                sendError();
            }
            return false;
        }
    }
}
