/*
 * Handles the audio-test close command (control 0 of 9005) by stopping the shared AudioCalibration
 * singleton and then acknowledging with dqa_audio_closed.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : 音频检测 -- 关闭
 * </pre>
 */
@Handler(control = "0", value = "9005")
public class AudioCloseHandler extends DQAHandler {
    @Override
    public boolean deal() {
        // The stop runs before the reply, so the acknowledgement follows the stop call rather than
        // racing it.
        AudioCalibration.getInstance().stop();
        send("dqa_audio_closed", true);
        return true;
    }
}
