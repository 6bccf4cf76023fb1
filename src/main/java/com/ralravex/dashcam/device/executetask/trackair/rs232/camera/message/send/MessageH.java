package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;

/**
 * *H: take a picture at the given resolution (0x31, 0x32 or 0x33).
 */
public class MessageH extends BaseZMCAMOutMessage {
    private byte imageResolution;

    public void setImageResolution(byte imageResolution) {
        this.imageResolution = imageResolution;
    }

    @Override
    protected byte getType() {
        return 0x48;
    }

    @Override
    protected byte[] getPayload() {
        return new byte[]{imageResolution};
    }
}
