package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;

import java.util.Arrays;

/**
 * DATA-F, the answer to *E: the package number (2 bytes), then that package's picture bytes.
 */
public class MessageDataF extends BaseZMCAMInMessage {

    @Override
    public void deal() {
        URTCameraTask.getInstance().notifyReceivedImageData(Arrays.copyOfRange(payload, 2, payload.length), readInt(0, 2));
    }
}
