/*
 * Handles command 0501 by replying "Gps Power On" straight away.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : Gps 开机 -- 0501
 * </pre>
 */
@Handler(value = "0501")
public class GpsPowerOnHandler extends DQAHandler {
    @Override
    public boolean deal() {
        // 直接回复，不执行GPS开机相关操作
        send("Gps Power On", true);
        return true;
    }
}
