package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.ZMCAMProtocol;

import java.util.Arrays;

/**
 * A frame from the serial camera. fillData takes the camera id and the payload out of the frame;
 * deal hands them to the camera task.
 */
public abstract class BaseZMCAMInMessage {
    public byte id;
    protected byte[] payload;

    public void fillData(byte[] protocol) {
        id = protocol[2];
        payload = Arrays.copyOfRange(protocol, ZMCAMProtocol.HEADER_LENGTH, protocol.length);
    }

    public abstract void deal();

    /**
     * Unsigned big-endian value of count payload bytes from offset.
     */
    protected int readInt(int offset, int count) {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            value = (value << 8) | (payload[i] & 0xFF);
        }
        return value;
    }
}
