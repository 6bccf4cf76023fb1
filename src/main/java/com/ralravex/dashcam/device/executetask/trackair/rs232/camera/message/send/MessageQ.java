/*
 * Builds the camera command that sets the JPEG compression ratio: the ratio is stored as an int,
 * and the overrides supply the type byte and a one-byte payload.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;

/**
 * *Q: change the JPEG compression ratio.
 */
public class MessageQ extends BaseZMCAMOutMessage {
    private int compressionRatio;

    public void setCompressionRatio(int compressionRatio) {
        this.compressionRatio = compressionRatio;
    }

    @Override
    protected byte getType() {
        return 0x51;
    }

    @Override
    protected byte[] getPayload() {
        // The cast keeps only the low 8 bits, so 300 is sent as 44.
        return new byte[]{(byte) compressionRatio};
    }
}
