package com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message;

import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraCommunicator;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.ZMCAMProtocol;

/**
 * A command to the serial camera: its type byte, the camera id and the payload of the subclass.
 */
public abstract class BaseZMCAMOutMessage {
    public byte id;

    protected abstract byte getType();

    protected abstract byte[] getPayload();

    public byte[] encode() {
        return ZMCAMProtocol.pack(getType(), id, getPayload());
    }

    public void send() {
        URTCameraCommunicator.getInstance().sendToSerialPortCamera(encode());
    }
}
