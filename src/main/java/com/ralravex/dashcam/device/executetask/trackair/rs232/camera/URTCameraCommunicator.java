/*
 * Connects the serial camera link to the message layer. A single instance is built around the
 * shared RS232 connection manager, which is passed to its superclass. Every received chunk goes
 * into a ZMCAMProtocol, whose dispatch callback hands each assembled frame to ZMCAMMessageFactory
 * and runs deal() on any message it returns. Outgoing commands take the opposite path and are
 * written as raw bytes to whatever serial port the superclass currently provides. release()
 * detaches the callback and clears the singleton, so the next getInstance() builds a fresh
 * communicator with a new protocol parser.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera;

import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackair.rs232.RS232ConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.rs232.RS232Listener;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;
import com.vi.vioserial.BaseSerial;

/**
 * 串口监听
 */
public class URTCameraCommunicator extends RS232Listener {
    private static final String TAG = "RS232URTCamCommunicator";
    private static URTCameraCommunicator sInstance = null;
    private ZMCAMProtocol mZMCAMProtocol = null;

    private URTCameraCommunicator(RS232ConnectionManager manager) {
        super(manager);
        mZMCAMProtocol = new ZMCAMProtocol();
        // Frames for which the factory returns null, such as the H and E acknowledgements or
        // unknown types, are dropped here without further handling.
        mZMCAMProtocol.setProtocolDispatchListener(protocol -> {
            BaseZMCAMInMessage message = ZMCAMMessageFactory.parserToZMCAMMessage(protocol);
            if (message != null) {
                message.deal();
            }
        });
    }

    public static synchronized URTCameraCommunicator getInstance() {
        if (sInstance == null) {
            sInstance = new URTCameraCommunicator(RS232ConnectionManager.INSTANCE);
        }
        return sInstance;
    }

    /**
     * 接收到的raw数据值可以在这里拿到
     */
    @Override
    public Boolean onDataReceive(byte[] bytes, int size) {
        // Only forwards the bytes; splitting them into frames is left to the protocol object,
        // which reports each frame through the callback set in the constructor.
        mZMCAMProtocol.receive(bytes, size);
        return null;
    }

    @Override
    public void release() {
        if (mZMCAMProtocol != null) {
            mZMCAMProtocol.setProtocolDispatchListener(null);
            mZMCAMProtocol = null;
        }
        sInstance = null;
    }

    public void setBand() {
        byte[] data = new byte[]{};
        sendToSerialPortCamera(data);
    }

    public void takePicture() {
        byte[] data = new byte[]{};
        sendToSerialPortCamera(data);
    }

    public void readPictureSize() {
        byte[] data = new byte[]{};
        sendToSerialPortCamera(data);
    }

    // V
    public void readPictureData(byte sizeH, byte sizeL, int autoSE) {
        byte[] data = new byte[]{
                0x56,
                0x00, 0x32, 0x0C, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                sizeH,
                sizeL,
                NumberUtils.getHigh(autoSE),
                NumberUtils.getLow(autoSE),
        };
        sendToSerialPortCamera(data);
    }

    public void sendToSerialPortCamera(byte[] data) {
        BaseSerial serial = getSerial();
        Log.d(TAG, "sendToSerialPortCamera serial = " + serial + ", data.length = " + data.length + ", data = " + ByteUtils.byteToHexString(data));
        // When no serial port is available, the command is only logged and then dropped, with no
        // retry.
        if (serial != null) {
            serial.send(data);
        }
    }

}
