package com.ralravex.dashcam.device.executetask.trackair.rs232;

import com.vi.vioserial.BaseSerial;

import java.util.List;

public abstract class RS232Listener {

    private final RS232ConnectionManager connectionManager;

    protected RS232Listener(RS232ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    protected BaseSerial getSerial() {
        // Returns null while no port is open.
        return connectionManager.getSerial();
    }

    /**
     * These strings must be an even number of and within the two their are start and end, such as {"AT+", "\r\n"}
     * if return null,will not set the ProtocolStartAndEnd
     */
    public List<String> getProtocolStartEnd() {
        return null;
    }

    public abstract Boolean onDataReceive(byte[] data, int length);

    public abstract void release();

    /**
     * RS232Task calls this only after open() succeeds.
     */
    public void onOpened() {
    }

    public boolean write(String data) {
        return write(data.getBytes());
    }

    /**
     * Returns false only when no port is open. Otherwise the bytes are handed to send and true is
     * returned.
     */
    public boolean write(byte[] data) {
        BaseSerial serial = getSerial();
        if (serial != null) {
            serial.send(data);
            return true;
        }
        return false;
    }
}
