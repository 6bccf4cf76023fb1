/*
 * Answers control 20, value 9005 by recording from the microphone for ten seconds and then
 * replying with dqa_mic_ok.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.calibration.MicCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import java.util.concurrent.TimeUnit;

@Handler(control = "20", value = "9005")
public class MicVerificationHandler extends DQAHandler {


    @Override
    public boolean deal() {
        record();
        return true;
    }

    /**
     * deal() returns at once, and the reply is sent only from the timer callback after stopRecord.
     * The reply text is fixed and does not depend on the recording.
     */
    private void record() {
        MicCalibration.getInstance().startRecord(false);
        RxUtil.timer(10L, TimeUnit.SECONDS, aLong -> {
            MicCalibration.getInstance().stopRecord(false);
            send(bytes("dqa_mic_ok"), true);
        });
    }

}
