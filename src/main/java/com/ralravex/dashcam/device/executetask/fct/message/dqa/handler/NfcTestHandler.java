/*
 * Answers control 1, value 9014 by asking DeviceNfcManager whether NFC is available. It replies
 * dqa_rf_ok or an error and logs the result under tag 060E.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.utils.nfc.DeviceNfcManager;

@Handler(control = "1", value = "9014")
public class NfcTestHandler extends DQAHandler {
    @Override
    public boolean deal() {

        // Both checks run synchronously on the calling thread, so the reply has been sent before
        // deal() returns true.
        if(DeviceNfcManager.INSTANCE.checkNFCAvailable()){
            LoggerUtil.i("060E" , TAG , "NfcTestHandler, checkNFCAvailable=true, send=dqa_rf_ok");
            send("dqa_rf_ok" , true);
        }else{
            LoggerUtil.i("060E" , TAG , "NfcTestHandler, checkNFCAvailable=false, sendError");
            sendError();
        }

        return true;
    }
}
