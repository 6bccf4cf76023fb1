/*
 * Answers control 10, value 9003 by testing the memory card. With no mounted card it replies "no
 * tf card". Otherwise it runs the card bus test on an IO thread and replies dqa_card_ok or an
 * error.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.calibration.TfCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

@Handler(control = "10", value = "9003")
public class TFCardVerificationHandler extends DQAHandler {


    @Override
    public boolean deal() {
        if(TFCardStateManager.getInstance().isMounted()){
            // The bus test runs off the caller's thread, so deal() returns true before its result
            // is sent.
            RxUtil.runOnIo(emitter -> {
                if(TfCalibration.getInstance().busTest()){
                    send("dqa_card_ok", true);
                }else{
                    sendError();
                }
            });
        }else{
            send("no tf card");
        }
        return true;
    }

}
