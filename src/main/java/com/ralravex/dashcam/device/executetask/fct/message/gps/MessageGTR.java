/*
 * Wraps a command that starts location reading in GpsCalibration, handing it this message. It then
 * replies "Gps Trans On" without waiting for any location.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGTR {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            GpsCalibration.getInstance().startReadLocation(this);
            send("Gps Trans On", true);
            return false;
        }
    }
}
