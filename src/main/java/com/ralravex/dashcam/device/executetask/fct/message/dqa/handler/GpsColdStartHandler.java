/*
 * Handles command 0505 by starting GPS in StartMode.COOL through GpsCalibration and handing this
 * handler to that call. No reply is sent here, so any response has to come through GpsCalibration.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : Gps 冷启动 -- 0505
 * </pre>
 */
@Handler("0505")
public class GpsColdStartHandler extends DQAHandler {
    @Override
    public boolean deal() {
        GpsCalibration.getInstance().startGpsOnDefMode(GpsCalibration.StartMode.COOL, null, this, false);

        return true;
    }
}
