/*
 * Starts a camera preview from two 0/1 arguments, passed to CameraCalibration as type and index,
 * or answers ERROR when they are invalid.
 */
package com.ralravex.dashcam.device.executetask.fct.message.camera;

import com.ralravex.dashcam.device.executetask.fct.calibration.CameraCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageCLO {
    public MessageCLO() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                // The check guarantees that both values are the single digits 0 or 1, so parseInt
                // cannot fail; for example "1","0" gives type 1, index 0.
                int type = Integer.parseInt(Objects.requireNonNull(params[0]));
                int index = Integer.parseInt(Objects.requireNonNull(params[1]));
                CameraCalibration.getInstance().startPreview(type,index);
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Needs exactly two arguments, each matching 0 or 1 as a whole; a third argument
            // fails.
            return params != null && params.length == 2 && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[0])).matches() && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[1])).matches();
        }
    }
}
