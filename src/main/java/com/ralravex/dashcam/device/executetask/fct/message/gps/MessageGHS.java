/*
 * Wraps a command that starts GPS in hot mode. It passes GpsCalibration this message and a Bundle
 * whose almanac flag is true.
 */
package com.ralravex.dashcam.device.executetask.fct.message.gps;

import android.os.Bundle;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageGHS {


    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // The Bundle carries the start options, while the cold-start command passes null
            // instead.
            Bundle bundle = new Bundle();
            bundle.putBoolean("almanac", true);
            GpsCalibration.getInstance().startGpsOnDefMode(GpsCalibration.StartMode.HOT, bundle, this);
            return false;
        }
    }
}
