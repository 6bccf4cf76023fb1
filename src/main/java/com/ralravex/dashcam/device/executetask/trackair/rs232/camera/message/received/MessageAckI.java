/*
 * Handles the camera's acknowledgement of a baud-rate change by reporting success to the camera
 * task, without reading the id or payload.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;

/**
 * Ack of *I: the baud rate has changed.
 */
public class MessageAckI extends BaseZMCAMInMessage {

    @Override
    public void deal() {
        URTCameraTask.getInstance().notifyChangedBaudRateSuccess();
    }
}
