/*
 * Wraps a command that stops location reading in GpsCalibration and replies "Gps Trans Off". It is
 * the counterpart of the GTR command, which starts reading.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGOF {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            GpsCalibration.getInstance().stopReadLocation();
            send("Gps Trans Off", true);
            return false;
        }
    }
}
