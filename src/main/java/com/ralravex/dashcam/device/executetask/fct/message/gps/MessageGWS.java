/*
 * Wraps a command that starts GPS in warm mode. It passes GpsCalibration this message and a Bundle
 * with the ephemeris flag set.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import android.os.Bundle;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGWS {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // The hot start sets almanac here instead of ephemeris.
            Bundle bundle = new Bundle();
            bundle.putBoolean("ephemeris", true);
            GpsCalibration.getInstance().startGpsOnDefMode(GpsCalibration.StartMode.WARM, bundle, this);
            return false;
        }
    }
}
