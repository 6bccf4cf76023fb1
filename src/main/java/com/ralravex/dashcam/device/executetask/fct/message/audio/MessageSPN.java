/*
 * Readies audio calibration while its response is built and returns a power-on confirmation
 * string; deal() is inherited from the base class.
 */
package com.ralravex.dashcam.device.executetask.fct.message.audio;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageSPN {
    public MessageSPN() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public byte[] getResponse() {
            AudioCalibration.getInstance().ready();
            return bytes("audio power on");
        }
    }
}
