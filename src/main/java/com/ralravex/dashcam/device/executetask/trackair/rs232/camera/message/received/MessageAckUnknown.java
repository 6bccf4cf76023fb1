/*
 * Handles the camera's reply to a command it did not recognise by passing the event to the camera
 * task, without reading the payload.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;

/**
 * *?: the camera did not know the command.
 */
public class MessageAckUnknown extends BaseZMCAMInMessage {

    @Override
    public void deal() {
        URTCameraTask.getInstance().notifyAckUnknown();
    }
}
