/*
 * Answers request 0805 by calling RebootManager.shutdown() and replying +MCU:5 with a power-off
 * notice.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

@Handler("0805")
public class ShutdownHandler extends DQAHandler {
    @Override
    public boolean deal() {
        // Makes the same call as the 0803 handler; only the reply text differs.
        RebootManager.shutdown();
        send("+MCU:5,Power Off ...", true);
        return true;
    }
}
