/*
 * Write interface of a CAN100 link, plus its link type, which onDisconnected uses to match events.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

public interface ICAN100Communication {
    boolean onWrite(byte[] bytes);

    boolean onWrite(String str);

    ICAN100Communication.CommunicationType getCommunicationType();

    enum CommunicationType {
        BLE, SERIAL_PORT;
    }
}
