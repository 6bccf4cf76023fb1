/*
 * Restarts audio calibration playback while its response is built and returns a play-OK
 * confirmation string; deal() is inherited unchanged.
 */
package com.ralravex.dashcam.device.executetask.fct.message.audio;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageSPP {
    public MessageSPP() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public byte[] getResponse() {
            AudioCalibration.getInstance().reStartPlay();
            return bytes("audio play OK");
        }
    }
}
