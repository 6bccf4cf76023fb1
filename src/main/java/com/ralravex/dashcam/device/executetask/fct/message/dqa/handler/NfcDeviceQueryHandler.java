/*
 * Answers control 2, value 9014 by checking whether the device has NFC hardware. It replies
 * nfc_dev_exist or an error, and logs the outcome under tag 060E either way.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.systemapi.NFC;

@Handler(control = "2", value = "9014")
public class NfcDeviceQueryHandler extends DQAHandler {


    @Override
    public boolean deal() {
        // Asks the system NFC check through the application context, while the control 1 handler
        // asks DeviceNfcManager instead.
        if(NFC.nfcExists(Utils.getApp())){
            LoggerUtil.i("060E" , TAG , "NfcDeviceQueryHandler, nfcExists=true, send=nfc_dev_exist");
            send("nfc_dev_exist" , true);
        }else{
            LoggerUtil.i("060E" , TAG , "NfcDeviceQueryHandler, nfcExists=false, sendError");
            sendError();
        }

        return true;
    }
}
