/*
 * Builds the change-id command: type 0x44 with a one-byte payload holding the new id.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;

/**
 * *D: give the camera a new id.
 */
public class MessageD extends BaseZMCAMOutMessage {
    private byte newId;

    /**
     * Sets newId, not the inherited id field that encode writes into the header.
     */
    public void setId(byte newId) {
        this.newId = newId;
    }

    @Override
    protected byte getType() {
        return 0x44;
    }

    @Override
    protected byte[] getPayload() {
        return new byte[]{newId};
    }
}
