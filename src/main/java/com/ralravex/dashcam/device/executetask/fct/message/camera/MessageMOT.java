/*
 * Switches the GPIO night mode from a single argument and pairs each switch with the opposite IR
 * state in CameraCalibration. Each switch is confirmed with a motor message followed by OK.
 */
package com.ralravex.dashcam.device.executetask.fct.message.camera;

import android.text.TextUtils;

import com.rensabex.Gpio;
import com.ralravex.dashcam.device.executetask.fct.calibration.CameraCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageMOT {
    public MessageMOT() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                // The GPIO is initialised on every valid call, before the mode is set.
                Gpio.getSharedGpio().initGPIO();
                String type = params[0];
                // Argument 1 turns night mode on and then stops IR; the reply goes out before the
                // IR call.
                if (TextUtils.equals("1", type)) {
                    Gpio.getSharedGpio().setNightMode(true);
                    send("camera motor on", true);
                    CameraCalibration.getInstance().stopIR();
                } else if (TextUtils.equals("0", type)) {
                    Gpio.getSharedGpio().setNightMode(false);
                    send("camera motor off", true);
                    CameraCalibration.getInstance().startIR();

                }
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            return params != null && params.length == 1 && Pattern.compile("[0123]").matcher(Objects.requireNonNull(params[0])).matches() && params[0].length() == 1;
        }
    }
}
