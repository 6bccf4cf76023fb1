/*
 * Stops audio calibration playback while its response is built and returns the reply text; deal()
 * is inherited from the base class.
 */
package com.ralravex.dashcam.device.executetask.fct.message.audio;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageSPF {
    public MessageSPF() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public byte[] getResponse() {
            AudioCalibration.getInstance().stop();
            return bytes("audio play off");
        }
    }
}
