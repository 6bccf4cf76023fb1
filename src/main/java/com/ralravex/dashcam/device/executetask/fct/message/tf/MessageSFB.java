/*
 * Runs the TF calibration bus test synchronously. It answers "flash bus done" when the test passes
 * and sends the base error reply when it fails, and deal returns false either way.
 */
package com.ralravex.dashcam.device.executetask.fct.message.tf;

import com.ralravex.dashcam.device.executetask.fct.calibration.TfCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageSFB {
    public static class At extends BaseFctMessage{

        @Override
        public boolean deal() {
            if(TfCalibration.getInstance().busTest()){
                send("flash bus done",true);
            }else {
                sendError();
            }
            return false;
        }
    }
}
