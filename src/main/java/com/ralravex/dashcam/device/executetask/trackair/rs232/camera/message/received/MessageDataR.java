package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;

/**
 * DATA-R, the answer to *H: the picture's size in bytes (4 bytes) and its package count (2 bytes).
 */
public class MessageDataR extends BaseZMCAMInMessage {

    @Override
    public void deal() {
        URTCameraTask.getInstance().notifyImageSize(readInt(0, 4), readInt(4, 2));
    }
}
