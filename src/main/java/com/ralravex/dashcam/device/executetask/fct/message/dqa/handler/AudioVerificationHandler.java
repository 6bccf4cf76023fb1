/*
 * Handles control 1 of command 9005 by restarting playback on the shared AudioCalibration
 * singleton and then acknowledging with dqa_audio_1_ok, without checking how the playback went.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.calibration.AudioCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : 音频检测 -- 1
 * </pre>
 */
@Handler(control = "1", value = "9005")
public class AudioVerificationHandler extends DQAHandler {
    @Override
    public boolean deal() {
        AudioCalibration.getInstance().reStartPlay();
        send("dqa_audio_1_ok", true);
        return true;
    }
}
