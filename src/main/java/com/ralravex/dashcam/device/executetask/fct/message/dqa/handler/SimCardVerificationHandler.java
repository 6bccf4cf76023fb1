/*
 * Answers control 1, value 9015 by asking DeviceInformation whether the SIM is ready and replying
 * dqa_id_ok or an error.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

@Handler(control = "1", value = "9015")
public class SimCardVerificationHandler extends DQAHandler {
    @Override
    public boolean deal() {

        // The check runs on the calling thread, so the reply has been sent by the time deal()
        // returns true.
        if (DeviceInformation.getInstance(Utils.getApp()).checkSimReady()) {
            send("dqa_id_ok", true);
        } else {
            sendError();
        }
        return true;
    }
}
