package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;

/**
 * Ack of *D; the payload is the camera's new id.
 */
public class MessageAckD extends BaseZMCAMInMessage {

    @Override
    public void deal() {
        URTCameraTask.getInstance().notifyChangedId(payload[0]);
    }
}
