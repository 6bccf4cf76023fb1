/*
 * Builds the request for one picture package: type 0x45 with the package number as two big-endian
 * bytes.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;

/**
 * *E: ask for one package of the picture, numbered from 1.
 */
public class MessageE extends BaseZMCAMOutMessage {
    private int packageNumber;

    public void setPackageNumber(int packageNumber) {
        this.packageNumber = packageNumber;
    }

    @Override
    protected byte getType() {
        return 0x45;
    }

    @Override
    protected byte[] getPayload() {
        // Only the low 16 bits are sent: package 300 gives 01 2C, and 65536 would wrap to 00 00.
        return new byte[]{(byte) (packageNumber >> 8), (byte) packageNumber};
    }
}
