/*
 * Starts or stops long audio playback through the AudioCalibration singleton from a single 0/1
 * argument.
 */
package com.ralravex.dashcam.device.executetask.fct.message.audio;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageLON {
    public MessageLON() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                if (TextUtils.equals("0", params[0])) {
                    AudioCalibration.getInstance().stopPlayerLong();
                } else {
                    // Only a failure to start playback is caught and answered with ERROR; a
                    // successful start or a stop sends no reply from here.
                    try {
                        AudioCalibration.getInstance().playerLong();
                    } catch (Exception e) {
                        sendError();
                    }
                }
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Accepts only 0 or 1 as the whole argument; a null element throws
            // NullPointerException instead of failing the check.
            return params != null && params.length == 1 && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[0])).matches();
        }
    }
}
