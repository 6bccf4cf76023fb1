/*
 * Starts or stops microphone recording through the MicCalibration singleton from one 0/1 argument;
 * invalid input gets an error reply.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.calibration.MicCalibration;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageMIC {
    public MessageMIC() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                // Only "0" stops; checkParams leaves "1" as the only other value, which starts.
                if (TextUtils.equals("0", params[0])) {
                    MicCalibration.getInstance().stopRecord();
                } else {
                    MicCalibration.getInstance().startRecord();
                }
            } else {
                // Invalid arguments produce two replies: this diagnostic text, then ERROR.
                send("MIC checkParams false");
                sendError();

            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // The regex must match the whole argument, so "10" or "" fail; a null element throws
            // rather than returning false.
            return params != null && params.length == 1 && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[0])).matches();
        }
    }
}
