/*
 * Connects the serial port to the CAN100 communication singleton. Incoming chunks are framed
 * between "AT+" and "\r\n" and handed to BaseMessageCAN.handleData, outgoing writes go through the
 * manager's serial port, and opening or releasing the port reports connect or disconnect to
 * CAN100Communication.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.BaseMessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.ICAN100Communication;

import java.util.Arrays;
import java.util.List;

public class CanBusSTD extends RS232Listener implements ICAN100Communication {

    protected CanBusSTD(RS232ConnectionManager connectionManager) {
        super(connectionManager);
    }

    @Override
    public List<String> getProtocolStartEnd() {
        return Arrays.asList("AT+", "\r\n");
    }

    @Override
    public Boolean onDataReceive(byte[] data, int length) {
        BaseMessageCAN.handleData(data, length);
        return true;
    }

    @Override
    public boolean onWrite(byte[] data) {
        return super.write(data);
    }

    @Override
    public boolean onWrite(String data) {
        return super.write(data);
    }

    @Override
    public void onOpened() {
        // RS232Task calls this only after the port opened successfully, so the CAN side gets a
        // writer that can actually send.
        CAN100Communication.INSTANCE.onConnected(this);
    }

    @Override
    public void release() {
        // RS232ConnectionManager.setListener calls this when this listener is replaced or the
        // manager closes, so the CAN side learns the serial link is gone.
        CAN100Communication.INSTANCE.onDisconnected(false);
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.SERIAL_PORT;
    }
}
