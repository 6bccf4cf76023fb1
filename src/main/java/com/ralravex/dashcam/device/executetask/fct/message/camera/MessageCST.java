/*
 * Closes the camera chosen by a single 0/1 argument and confirms with camera_close_ok followed by
 * OK.
 */
package com.ralravex.dashcam.device.executetask.fct.message.camera;

import com.ralravex.dashcam.device.executetask.fct.calibration.CameraCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageCST {
    public MessageCST() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                int type = Integer.parseInt(Objects.requireNonNull(params[0]));
                CameraCalibration.getInstance().closeCamera(type);
                // The true flag appends OK, so the reply is camera_close_ok, CRLF, OK, CRLF.
                send("camera_close_ok", true);
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Only "0" or "1" pass; anything else, including extra arguments, gives ERROR.
            return params != null && params.length == 1 && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[0])).matches();
        }
    }
}
