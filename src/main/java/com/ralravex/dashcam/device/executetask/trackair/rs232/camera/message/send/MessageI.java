/*
 * Builds the camera command that sets a new baud rate: setBaudRate stores the rate byte, and the
 * two overrides give BaseZMCAMOutMessage the type byte and payload.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;

/**
 * *I: change the camera's baud rate.
 */
public class MessageI extends BaseZMCAMOutMessage {
    private byte baudRate;

    public void setBaudRate(byte baudRate) {
        this.baudRate = baudRate;
    }

    @Override
    protected byte getType() {
        return 0x49;
    }

    @Override
    protected byte[] getPayload() {
        // The payload is exactly one byte, and it is 0 until setBaudRate is called.
        return new byte[]{baudRate};
    }
}
