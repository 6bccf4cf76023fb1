/*
 * Answers request 0803 by calling RebootManager.shutdown() and then replying that the MCU jumps to
 * its bootloader.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

@Handler("0803")
public class RebootHandler extends DQAHandler {
    @Override
    public boolean deal() {
        // The shutdown call comes first, so the reply is sent only after it returns.
        RebootManager.shutdown();
        send("+MCU:3,mcu_jump_to_bootloader", true);
        return true;
    }
}
