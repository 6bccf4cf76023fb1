package com.ralravex.dashcam.device.communication.serialport;

import com.ralravex.dashcam.device.communication.BaseCommunicator;
import com.ralravex.dashcam.device.serialport.SerialPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * description: 串口通讯器
 */
public class SerialPortCommunicator extends BaseCommunicator {

    private static final String TAG = "SerialPortCommunicator";
    private SerialPort mSerialPort;
    /**
     * Keeps one communicator per device path. release() removes this instance's entry.
     */
    private static final WeakHashMap<String, SerialPortCommunicator> UartCommunicationMap= new WeakHashMap<>();

    private SerialPortCommunicator(String path, int baudrate, int flags) throws SecurityException, IOException {
        // The device path may be pointed at a path on this machine (SerialPort.hostFile).
        File file = SerialPort.hostFile(path);
        if (file.exists()) {
            mSerialPort = new SerialPort(file, baudrate, flags);
        } else {
            // A missing port is an IOException, so getInstance returns null as documented.
            throw new FileNotFoundException(file.getPath());
        }
        initBaseCommunicator(mSerialPort.getInputStream(), mSerialPort.getOutputStream());
    }

    /**
     * Returns the cached instance for the path and ignores baudrate and flags once one exists. On
     * SecurityException or IOException it returns null and caches nothing, so a later call tries
     * to open the port again.
     */
    public static synchronized SerialPortCommunicator getInstance(String path,int baudrate, int flags) {
        SerialPortCommunicator myCommunication = UartCommunicationMap.get(path);
        if (myCommunication == null) {
            try {
                myCommunication = new SerialPortCommunicator(path,baudrate, flags);
                UartCommunicationMap.put(path, myCommunication);
            }catch (SecurityException | IOException e) {
                e.printStackTrace();
            }
        }
        return myCommunication;
    }

    @Override
    public void release(){
        super.release();
        if (mSerialPort != null) {
            mSerialPort.close();
            // Setting this to null makes a second release skip close.
            mSerialPort = null;
        }
        if (UartCommunicationMap != null && UartCommunicationMap.containsValue(this)) {
            // the map is keyed by path, so drop the entry holding this instance
            UartCommunicationMap.values().remove(this);
        }
    }

}
